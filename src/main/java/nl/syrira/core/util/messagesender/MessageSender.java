package nl.syrira.core.util.messagesender;

import java.io.IOException;

import org.apache.hc.core5.http.HttpEntity;

/**
 * Interface for generic message sender that POSTs HTTPEntity to specific destination.
 */

public interface MessageSender {

    /**
     * Returns the HTTP status code received for the POST.
     */
    int send(HttpEntity entity) throws IOException;
}
