/*
 * Fails a password whose SHA-1 hash PasswordStatus reports as breached. Null or empty passwords
 * pass without any lookup.
 */
package nl.syrira.core.password.policy;

import nl.syrira.hibp.PasswordStatus;

public class PownedPasswordCheck implements PasswordPolicy.PolicyCheck {

	@Override
	public String getId() {
		return "pownedpasswords";
	}

	@Override
	public String getMessage() {
		return "Password appears in known as breached according to haveIbeenpwned.";
	}

	@Override
	public boolean preempt() {
		return false;
	}

	@Override
	public boolean validate(final String password) {
		if ((password == null) || (password.length() == 0))
			return true;
		// Only the hash of the password, not the password itself, is handed to PasswordStatus.
		String passwordUppercaseSHA1 = PasswordStatus.stringToSHA1(password);
		PasswordStatus status = new PasswordStatus(passwordUppercaseSHA1);
		return !status.isPowned();
	}

	@Override
	public Object[] getArguments() {
		return null;
	}

}
