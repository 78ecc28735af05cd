/*
 * Specialised OTPException that passes its message, and optionally a cause, unchanged to the
 * parent constructors.
 */
package nl.syrira.core.crypto;

public class OTPVersionMismatchException extends OTPException {

	public OTPVersionMismatchException(String message, Throwable cause) {
		super(message, cause);
	}

	public OTPVersionMismatchException(String message) {
		super(message);
	}
}
