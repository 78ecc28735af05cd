/*
 * Unchecked exception whose message names the email address whose domain failed validation.
 */
package nl.syrira.core.certificate;

public class EmailDomainValidationException extends RuntimeException {
    public EmailDomainValidationException(String email, Throwable cause) {
        super("Failed to validate email domain for " + email, cause);
    }
}
