/*
 * Unchecked exception pairing a message with the cause it wraps.
 */
package nl.syrira.core.util.http;

public class HttpProxyClientException extends RuntimeException {

    public HttpProxyClientException(String message, Throwable e) {
        super(message, e);
    }
}
