/*
 * Passes a password when it holds at least a minimum number of different characters, counted with
 * CharacterHistogram. The minimum defaults to 2 and is also returned as the message argument.
 */
package nl.syrira.core.password.policy;

public class CheckDistinctCharacterCount implements PasswordPolicy.PolicyCheck {
	private int minimum = 2;

	public CheckDistinctCharacterCount() {
	}

	public CheckDistinctCharacterCount(final int minimum) {
		this.minimum = minimum;
	}

	@Override
	public String getId() {
		return "minDistinct";
	}

	@Override
	public String getMessage() {
		return "minimaal " + minimum + " verschillende karaters";
	}

	@Override
	public boolean preempt() {
		return false;
	}

	@Override
	public boolean validate(final String password) {
		// A null password passes only when the minimum is zero.
		if (password == null)
			return minimum == 0;
		// The map keys are the distinct characters, so "aab" gives 2 and passes the default
		// minimum.
		return new CharacterHistogram(password).getHistogram().keySet().size() >= minimum;
	}

	@Override
	public Object[] getArguments() {
		return new Object[] { minimum };
	}

}
