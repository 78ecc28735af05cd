/*
 * Unchecked exception carrying only a message, for failed XML validation.
 */
package nl.syrira.core.certificaterepository.exception;

public class XMLValidationException extends RuntimeException {
    private static final long serialVersionUID = -6820605390935243789L;

    public XMLValidationException(String message) {
        super(message);
    }
}
