/*
 * Unchecked exception that CmsSignerReadingInputStream throws when parsing CMS data or finding its
 * signer fails.
 */
package nl.syrira.core.crypto.impl;

public class CmsSecuredStreamException extends RuntimeException {
    public CmsSecuredStreamException(String message) {
        super(message);
    }

    public CmsSecuredStreamException(String message, Throwable cause) {
        super(message, cause);
    }
}
