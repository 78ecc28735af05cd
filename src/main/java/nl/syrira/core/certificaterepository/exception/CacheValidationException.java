/*
 * Unchecked exception carrying only a message, for failed cache validation.
 */
package nl.syrira.core.certificaterepository.exception;

public class CacheValidationException extends RuntimeException {
    private static final long serialVersionUID = -6874073616151271560L;

    public CacheValidationException(String message) {
        super(message);
    }
}
