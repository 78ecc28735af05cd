/*
 * Unchecked exception that CertificateSupport throws to wrap key, keystore and file-writing
 * failures.
 */
package nl.syrira.core.certificate;

public class CertificateSupportException extends RuntimeException {

	public CertificateSupportException(String message) {
		super(message);
	}

	public CertificateSupportException(String message, Throwable cause) {
		super(message, cause);
	}

}
