/*
 * Requires at least one character from a fixed punctuation set, which is handed to the parent as a
 * bracket-class regex.
 */
package nl.syrira.core.password.policy;

public class CheckMustContainSpecialCharacter extends CheckContainsOneOfCharacterClass {
	/**
	 * Among the characters, the literal holds one backslash and one double quote.
	 */
	public static final String SPECIALS = ",.?:;|\\!@#$%^&*_+'\"";

	public CheckMustContainSpecialCharacter() {
		this(SPECIALS);
	}

	protected CheckMustContainSpecialCharacter(final String chars) {
		super(chars);
	}

	@Override
	public String getId() {
		return "specials";
	}

	@Override
	public String getMessage() {
		return "Minstens 1 speciaal karakter uit " + SPECIALS;
	}

	@Override
	public boolean preempt() {
		return false;
	}

	@Override
	public Object[] getArguments() {
		// The single argument is the required count of one special character.
		return new Object[] { 1 };
	}
}
