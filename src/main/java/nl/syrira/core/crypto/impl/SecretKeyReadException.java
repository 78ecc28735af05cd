package nl.syrira.core.crypto.impl;

/**
 * Unchecked, so the stream constructor can report a secret key that cannot be read.
 */
public class SecretKeyReadException extends RuntimeException {
    public SecretKeyReadException(String message, Exception cause) {
        super(message, cause);
    }
}
