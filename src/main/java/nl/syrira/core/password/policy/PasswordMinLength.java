/*
 * Passes a password whose length reaches a minimum, which is 5 unless given. The id is a message
 * key, and the minimum is returned as its argument.
 */
package nl.syrira.core.password.policy;

public class PasswordMinLength implements PasswordPolicy.PolicyCheck {
	private int minimum = 5;

	public PasswordMinLength() {
	}

	public PasswordMinLength(final int minimum) {
		this.minimum = minimum;
	}

	@Override
	public String getId() {
		return "password.validation.tooShort";
	}

	@Override
	public String getMessage() {
		return "minimum " + minimum + " characters are required";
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
		// Length counts UTF-16 chars, so a character outside the basic plane counts as two.
		return password.length() >= minimum;
	}

	@Override
	public Object[] getArguments() {
		return new Object[] { minimum };
	}

}
