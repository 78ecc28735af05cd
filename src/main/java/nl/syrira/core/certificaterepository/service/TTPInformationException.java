package nl.syrira.core.certificaterepository.service;

/**
 * Exceptions signaled in the certificate repository.
 */
public class TTPInformationException extends Exception {

    /**
     * Exception containing a message with additional information
     *
     * @param errorMessage Message with additional information
     */
    public TTPInformationException(String errorMessage) {
        super(errorMessage);
    }
}
