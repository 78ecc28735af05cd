package nl.syrira.core.password.policy;

/**
 * Maintain a list of known not-to-be used single words which may not occur as substrings to passwords. Test for a failing match.
 *
 */
public class PasswordBlacklistedFragmentsCheck extends PasswordBlacklistCheck {

	/**
	 * Provide a comma seperated list of fragments
	 */
	public PasswordBlacklistedFragmentsCheck(String blackList) {
		super(blackList);
	}

	@Override
	public String getId() {
		return "blacklistedfragment";
	}

	/**
	 * Substring match instead of an exact lookup, so sorting is not needed here. Example: the
	 * fragment "chess" rejects "mychess1".
	 */
	@Override
	protected boolean blacklisted(String lowerCasePassword) {
		boolean found = false;
		for (String part : blackList) {
			found = found || lowerCasePassword.contains(part);
		}
		return found;
	}

}
