/*
 * Exposes one URL as a Spring resource whose content is fetched with a client made by the given
 * HttpProxyClient. Each getInputStream call does a fresh GET and returns the body from memory.
 */
package nl.syrira.core.certificatechecker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

import nl.syrira.core.util.http.HttpProxyClient;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.springframework.core.io.AbstractResource;

/**
 * A URL resource that is fetched with the client of an {@link HttpProxyClient}, so that it goes
 * through the configured proxy.
 */
public class HttpClientUrlResource extends AbstractResource {
    private final HttpProxyClient httpProxyClient;
    private final URL url;

    public HttpClientUrlResource(HttpProxyClient httpProxyClient, URL url) {
        this.httpProxyClient = httpProxyClient;
        this.url = url;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // A new client is made per call and closed when the try ends. The body is therefore read
        // fully into a byte array first, so the returned stream stays readable after the client is
        // gone.
        try (CloseableHttpClient client = httpProxyClient.createHttpClient()) {
            byte[] content = client.execute(new HttpGet(url.toURI()), response -> {
                // Any status but 200 is refused, including other 2xx codes. The IOException thrown
                // from the handler reaches the caller.
                if (response.getCode() != 200) {
                    throw new IOException("Unexpected HTTP status " + response.getCode() + " for " + url);
                }
                return EntityUtils.toByteArray(response.getEntity());
            });
            return new ByteArrayInputStream(content);
        } catch (URISyntaxException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public URL getURL() {
        return url;
    }

    @Override
    public String getDescription() {
        return "URL [" + url + "]";
    }
}
