/*
 * Unchecked wrapper for hashing failures, creatable only inside this package.
 */
package nl.syrira.core.certificaterepository.model;

public class HashingException extends RuntimeException {

    HashingException(Exception cause) {
        super(cause);
    }
}
