package nl.syrira.core.password.policy;

/**
 * One policy violation: a message key, its arguments (may be null) and a default text.
 */
public class ErrorMessage {
	private final String key;
	private final Object[] arguments;
	private final String defaultMessage;

	public ErrorMessage(String key, Object[] arguments, String defaultMessage) {
		this.key = key;
		this.arguments = arguments;
		this.defaultMessage = defaultMessage;
	}

	public String getKey() {
		return key;
	}

	public Object[] getArguments() {
		return arguments;
	}

	public String getDefaultMessage() {
		return defaultMessage;
	}
}
