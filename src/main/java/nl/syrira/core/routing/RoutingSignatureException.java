/*
 * Unchecked exception that RoutingSignatureImpl throws for missing keys and for wrapped
 * cryptography failures, with or without a cause.
 */
package nl.syrira.core.routing;

/**
 * Base exception for routing signature issues.
 */
public class RoutingSignatureException extends RuntimeException {

    public RoutingSignatureException(final String message,
            final Throwable cause) {
        super(message, cause);
    }

    public RoutingSignatureException(final String message) {
        super(message);
    }
}
