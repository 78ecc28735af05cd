/*
 * Inverts CheckMatchRegExp: a password passes when it does not fully match the pattern, and null
 * still passes.
 */
package nl.syrira.core.password.policy;

public abstract class CheckNotMatchingRegExp extends CheckMatchRegExp {

	public CheckNotMatchingRegExp(final String pattern) {
		super(pattern);
	}

	@Override
	public boolean validate(final String password) {
		return password == null ? true : !super.validate(password);
	}

}
