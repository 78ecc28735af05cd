package nl.syrira.core.certificaterepository.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;

import nl.syrira.core.util.http.HttpProxyClient;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.net.URIBuilder;

/**
 * Service to download OTIS XML files from Administration servers
 */
public class DownloadService {
    private HttpProxyClient httpProxyClient;

    /**
     * Downloads a file from the given url.
     *
     * @param fileUrl URL of the file to be downloaded
     * @param accessToken optional token, added as query parameter when not null
     * @return Bytearray containing the file data
     * @throws IOException Error during download
     */
    public byte[] downloadFile(String fileUrl, String accessToken) throws IOException {
        HttpGet method;
        try {
            URIBuilder uriBuilder = new URIBuilder(fileUrl);
            // A null token leaves the URL unchanged; otherwise the token is appended as the
            // "token" query parameter.
            if (accessToken != null) {
                uriBuilder.addParameter("token", accessToken);
            }
            method = new HttpGet(uriBuilder.build());
        } catch (URISyntaxException e) {
            // Rethrown as IOException so callers need to handle only one exception type.
            throw new IOException(e.getMessage(), e);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The proxy client must be set through setHttpProxyClient first; otherwise this throws
        // NullPointerException. A new client is created for each download and closed afterwards.
        try (CloseableHttpClient httpClient = httpProxyClient.createHttpClient()) {
            CloseableHttpResponse response = httpClient.execute(method);
            // Any status other than 200, including other 2xx codes, counts as a failure, and the
            // body is not read.
            if (response.getCode() != 200) {
                throw new IOException("Unexpected HTTP status " + response.getCode());
            }
            response.getEntity().writeTo(bos);
        }
        return bos.toByteArray();
    }

    public void setHttpProxyClient(HttpProxyClient httpProxyClient) {
        this.httpProxyClient = httpProxyClient;
    }
}
