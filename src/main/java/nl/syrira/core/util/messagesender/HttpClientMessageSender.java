/*
 * Posts an HTTP entity to a configured URL and returns the HTTP status code to the caller. The
 * proxy client and the destination must both be set through the setters before send is called.
 * Each send builds a new POST with expect-continue enabled, opens a new client from the proxy
 * client, and closes the client and the response when it is done. A 200 status is logged as
 * success, and the body is logged only at trace level; any other status is logged as a warning but
 * is still returned rather than thrown.
 */
package nl.syrira.core.util.messagesender;

import java.io.IOException;
import java.net.URL;

import nl.syrira.core.util.http.HttpProxyClient;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.BasicHttpClientResponseHandler;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts a message to a URL, using an HTTP client created by the HttpProxyClient.
 *
 * @see HttpProxyClient
 */

public class HttpClientMessageSender implements MessageSender {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientMessageSender.class);

    private HttpProxyClient httpProxyClient;

    private URL destinationUrl;

    @Override
    public int send(HttpEntity entity) throws IOException {
        LOGGER.info("Sending syrira file to: " + destinationUrl);
        HttpPost method = buildPostMethod(entity);
        // The client and the response are both try-with-resources, so they are closed even when
        // execute or the trace read throws; an IOException reaches the caller.
        try (CloseableHttpClient client = httpProxyClient.createHttpClient();
             CloseableHttpResponse response = client.execute(method)) {
            int statusCode = response.getCode();
            if (statusCode == 200) {
                LOGGER.info("Syrira file successfully sent: " + destinationUrl);
                if (LOGGER.isTraceEnabled()) {
                    // Reading the body consumes the response entity, so it is done only when trace
                    // output will actually be written.
                    BasicHttpClientResponseHandler handler = new BasicHttpClientResponseHandler();
                    LOGGER.trace(handler.handleResponse(response));
                }
            } else {
                // The entity object itself is concatenated here, not its body text.
                LOGGER.warn("Unexpected response: " + response.getEntity() + " from url: " + destinationUrl);
            }
            return statusCode;
        }
    }

    private HttpPost buildPostMethod(HttpEntity entity) {
        HttpPost method = new HttpPost(destinationUrl.toString());
        method.setEntity(entity);
        method.setConfig(createRequestConfig());
        return method;
    }

    /**
     * Expect-continue lets the server reject the request before the entity body is transmitted.
     */
    private RequestConfig createRequestConfig() {
        return RequestConfig.custom()
                .setExpectContinueEnabled(true)
                .build();
    }

    public void setHttpProxyClient(HttpProxyClient httpProxyClient) {
        this.httpProxyClient = httpProxyClient;
    }

    public void setDestination(URL destinationUrl) {
        this.destinationUrl = destinationUrl;
    }
}
