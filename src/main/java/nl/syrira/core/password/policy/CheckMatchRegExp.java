/*
 * Base for checks that pass when the whole password matches a regular expression, leaving id,
 * message and preempt to subclasses.
 */
package nl.syrira.core.password.policy;

public abstract class CheckMatchRegExp implements PasswordPolicy.PolicyCheck {
	protected String pattern;

	public CheckMatchRegExp(final String pattern) {
		this.pattern = pattern;
	}

	@Override
	public abstract String getId();

	@Override
	public abstract String getMessage();

	@Override
	public abstract boolean preempt();

	@Override
	public boolean validate(final String password) {
		// String.matches needs the entire string to match, not a part of it; a null password
		// passes.
		return password == null ? true : password.matches(pattern);
	}

}
