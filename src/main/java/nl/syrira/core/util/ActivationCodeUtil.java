package nl.syrira.core.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for activation codes.
 */
public class ActivationCodeUtil {

	/**
	 * Mask an activation code.
	 * 
	 * @param activationCode
	 *            input activation code
	 * @return obscured activation code
	 */
	public static String mask(final String activationCode) {
		if (activationCode == null || activationCode.isEmpty()) {
			return activationCode;
		} else {
			// Keeps at most the first four characters and always appends twelve asterisks, so the
			// real length is hidden: "ABCDEFGH" becomes "ABCD************".
			return String.format("%s************", StringUtils.left(activationCode, 4));
		}
	}
}
