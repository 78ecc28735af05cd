package nl.syrira.core.password.policy;

import java.util.Arrays;

/**
 * Maintain a list of known not-to-be used password (e.g weak once). Test for a match.
 *
 */
public class PasswordBlacklistCheck implements PasswordPolicy.PolicyCheck {
	protected String[] blackList = {
			"mp4office",
			"meetingpoint",
			"chess",
			"wachtwoord",
			"password"
	};


	/**
	 * Use default blacklist values
	 */
	public PasswordBlacklistCheck() {
		// binarySearch in blacklisted() needs a sorted array, so every constructor sorts.
		Arrays.sort(blackList);
	}

	/**
	 * Provide a comma seperated list of values; null results in an empty blacklist.
	 *
	 * @param blackList
	 */
	public PasswordBlacklistCheck(String blackList) {
		if (blackList == null) {
			this.blackList = new String[0];
		} else {
			// Entries are lowercased to match the lowercased password. They are not trimmed, so
			// spaces around commas stay part of an entry.
			this.blackList = blackList.toLowerCase().split(",");
		}
		Arrays.sort(this.blackList);
	}

	@Override
	public String getId() {
		return "blacklist";
	}

	@Override
	public String getMessage() {
		return "Onveilig wachtwoord";
	}

	@Override
	public boolean preempt() {
		return false;
	}

	@Override
	public boolean validate(final String password) {
		if (password == null) {
			return true;
		} else {
			// Lowercasing makes the comparison case-insensitive. Example: "PassWord" is rejected.
			return !blacklisted(password.toLowerCase());
		}
	}

	/**
	 * Check whether a string is on the blacklist.
	 *
	 * @param lowerCasePassword
	 * @return true if the string is blacklisted
	 */
	protected boolean blacklisted(String lowerCasePassword) {
		return Arrays.binarySearch(blackList, lowerCasePassword) >= 0;
	}

	@Override
	public Object[] getArguments() {
		return null;
	}

}
