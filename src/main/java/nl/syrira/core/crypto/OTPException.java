package nl.syrira.core.crypto;

/**
 * Unchecked, so parsing and verifying a one-time password declares no exceptions.
 */
public class OTPException extends RuntimeException {

	public OTPException(String message, Throwable cause) {
		super(message, cause);
	}

	public OTPException(String message) {
		super(message);
	}
}
