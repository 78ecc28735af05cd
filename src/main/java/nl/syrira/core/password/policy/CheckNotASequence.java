/*
 * Rejects a password that, once lowercased, appears as a run inside a reference sequence of digits
 * followed by letters, such as "1234" or "abcd". The sequence can be replaced through the
 * constructor or the setter.
 */
package nl.syrira.core.password.policy;

public class CheckNotASequence implements PasswordPolicy.PolicyCheck {
	public static final String masterSequence = "1234567890abcdefghijklmnopqrstuvwxyz";
	protected String sequence;

	public CheckNotASequence() {
		this(masterSequence);
	}

	public CheckNotASequence(String sequence) {
		setSequence(sequence);
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	@Override
	public String getId() {
		return "inSequence";
	}

	@Override
	public String getMessage() {
		return "Opeenvolgende cijfers of letters";
	}

	@Override
	public boolean preempt() {
		return false;
	}

	@Override
	public boolean validate(String password) {
		// "ABC" lowercases to "abc", which is in the sequence, so it fails, while "cba" passes. An
		// empty password is contained in any string, so it fails.
		return password == null || !sequence.contains(password.toLowerCase());
	}

	@Override
	public Object[] getArguments() {
		return null;
	}

}
