/*
 * Runs an ordered list of PolicyCheck objects against a password and collects the ones that fail.
 * validateAndReportViolations walks the list in insertion order and stops early after a failing
 * check whose preempt returns true. validate builds on it and turns each violation into an
 * ErrorMessage. Checks can be added, removed by instance or by id, or the whole list can be
 * replaced.
 */
package nl.syrira.core.password.policy;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PasswordPolicy {
	private List<PolicyCheck> policyChecks = new ArrayList<PolicyCheck>();

	public PasswordPolicy() {
	}

	public boolean validate(final String password, List<ErrorMessage> errorMessages) {
		List<PolicyCheck> violations = new ArrayList<PolicyCheck>();
		// All violations are gathered first, so messages are built only when the password failed
		// and a list was supplied.
		final boolean valid = validateAndReportViolations(password, violations);
		if (errorMessages != null && !valid) {
			for (PolicyCheck check : violations) {
				// The id serves as the message key; when it is blank, the message text is used,
				// then a fixed default.
				String msg = check.getId();
				if (StringUtils.isBlank(msg)) {
					msg = check.getMessage();
					if (StringUtils.isBlank(msg))
						msg = "Onveilig wachtwoord";
				}
				// The message text is passed as well, so the readable wording travels alongside
				// the key.
				errorMessages.add(new ErrorMessage(msg, check.getArguments(), check.getMessage()));
			}
		}

		return valid;
	}

	public boolean validateAndReportViolations(final String password, List<PolicyCheck> violations) {
		boolean valid = true;
		for (PolicyCheck check : policyChecks) {
			if (check.validate(password)) {
				continue;
			} else {
				valid = false;
				if (violations != null) {
					violations.add(check);
				}
				// A preempting check ends the loop after it is recorded, so later checks are
				// neither run nor reported.
				if (check.preempt()) {
					break;
				}
			}

		}
		return valid;
	}

	public PolicyCheck add(final PolicyCheck check) {
		policyChecks.add(check);
		return check;
	}

	public PolicyCheck remove(final String id) {
		// find returns null for an unknown id; remove then does nothing and returns null.
		return remove(find(id));
	}

	public PolicyCheck remove(final PolicyCheck check) {
		if (check != null) {
			policyChecks.remove(check);
		}

		return check;
	}

	protected PolicyCheck find(final String id) {
		PolicyCheck victim = null;
		for (PolicyCheck check : policyChecks) {
			// Only the first check with a matching id is found; a null id throws here.
			if (id.equals(check.getId())) {
				victim = check;
				break;
			}
		}
		return victim;
	}

	/**
	 * Populate the internal validation list with a new list of {@linkplain PolicyCheck}.
	 *
	 * @param policyChecks
	 */
	public void setPolicyChecks(final List<PolicyCheck> policyChecks) {
		// The given list is stored by reference, so later changes made by the caller affect
		// validation.
		this.policyChecks = policyChecks;
	}

	public interface PolicyCheck {
		/**
		 * Execute the validation logic for the password.
		 *
		 * @param password
		 * @return true if the password passes the check
		 */
		boolean validate(String password);
		/**
		 * Return the translation keyword describing the failed test.
		 *
		 * @return
		 * @see {@linkplain #getMessage()}
		 */
		String getId();
		String getMessage();
		boolean preempt();
		Object[] getArguments();
	}

}
