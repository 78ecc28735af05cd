/*
 * Posts a small XML text to three receiver stubs fixed to 200, 503 and 204, and checks that send
 * returns each status code as received, success or not, and that the body arrives as written.
 */
package nl.syrira.core.util.messagesender;

import static org.junit.jupiter.api.Assertions.assertEquals;

import nl.syrira.core.util.http.HttpProxyClient;
import nl.syrira.stubs.MessageReceiverStub;

import org.apache.hc.core5.http.io.entity.StringEntity;
import org.junit.jupiter.api.Test;

class HttpClientMessageSenderTest {

    /**
     * Each call builds a new sender with a default HttpProxyClient, so no state carries over from
     * one receiver to the next.
     */
    private static int send(MessageReceiverStub receiver) throws Exception {
        HttpClientMessageSender sender = new HttpClientMessageSender();
        sender.setHttpProxyClient(new HttpProxyClient());
        sender.setDestination(receiver.url());
        return sender.send(new StringEntity("<message/>"));
    }

    @Test
    void postArrivesAndStatusIsReturned() throws Exception {
        try (MessageReceiverStub ok = new MessageReceiverStub(200);
             MessageReceiverStub busy = new MessageReceiverStub(503);
             MessageReceiverStub noContent = new MessageReceiverStub(204)) {
            assertEquals(200, send(ok));
            assertEquals("<message/>", ok.body());
            assertEquals(503, send(busy));
            assertEquals(204, send(noContent));
        }
    }
}
