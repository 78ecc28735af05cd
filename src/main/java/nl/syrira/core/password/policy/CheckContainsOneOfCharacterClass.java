/*
 * Turns a set of characters into a regex that passes when any one of them appears in the password.
 */
package nl.syrira.core.password.policy;

public abstract class CheckContainsOneOfCharacterClass extends CheckMatchRegExp {

	public CheckContainsOneOfCharacterClass(final String oneOfThese) {
		// Characters that are special inside a bracket class are escaped first, so they count
		// literally.
		super(".*[" + oneOfThese.replaceAll("([\\.\\]\\+\\\\\\^\\$\\*\\[\\?])", "\\\\$1") + "].*");
	}

}
