package nl.syrira.core.certificate;

import nl.syrira.core.certificate.casigned.PendingRequestProgress;

/**
 * Indicates whether certificate generation is a long-running process.
 */
public interface LongRunningFactory {

    /**
     * Client code can listen(er) to follow the progress of the certificate generation.
     * @param listener Progress listener with which the generation can be followed when certificate generation is a long-running process.
     */
    void setListener(PendingRequestProgress listener);

}
