/*
 * Sends real GET requests through a local forward-proxy stub to a version-check stub, with the
 * property-based selector and authenticator set on HttpProxyClient. The test expects three
 * outcomes: with credentials a request for localhost passes the proxy, a request to the proxy's
 * own host goes direct, and without an authenticator the proxy answers 407 and the target is not
 * reached. The defaults both beans install JVM-wide are restored after each test.
 */
package nl.syrira.core.util.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.Authenticator;
import java.net.ProxySelector;

import nl.syrira.core.util.PropertyBasedAuthenticator;
import nl.syrira.core.util.PropertyBasedProxySelector;
import nl.syrira.stubs.ForwardProxyStub;
import nl.syrira.stubs.VersionCheckServerStub;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HttpProxyClientTest {
    private final ProxySelector jvmSelector = ProxySelector.getDefault();
    private final Authenticator jvmAuthenticator = Authenticator.getDefault();

    @AfterEach
    void restoreJvmDefaults() {
        // both beans register themselves JVM-wide
        ProxySelector.setDefault(jvmSelector);
        Authenticator.setDefault(jvmAuthenticator);
    }

    @Test
    void getGoesThroughProxyWithCredentialsAndGets407Without() throws Exception {
        try (ForwardProxyStub proxy = new ForwardProxyStub("alice", "secret");
             VersionCheckServerStub target = new VersionCheckServerStub().lines("1.2.3")) {
            PropertyBasedProxySelector selector = new PropertyBasedProxySelector();
            selector.setProxyHost("127.0.0.1");
            // The proxy stub listens on a free port, so the port is known only once it runs, and
            // the setter takes it as text.
            selector.setProxyPort(String.valueOf(proxy.port()));
            selector.afterPropertiesSet();
            PropertyBasedAuthenticator authenticator = new PropertyBasedAuthenticator();
            authenticator.setProxyUser("alice");
            authenticator.setProxyPassword("secret");
            authenticator.afterPropertiesSet();
            HttpProxyClient client = new HttpProxyClient();
            client.setProxySelector(selector);
            client.setAuthenticator(authenticator);

            assertEquals("200 1.2.3\n", get(client, target.url("localhost")));
            assertEquals(1, proxy.forwarded());
            // the proxy host itself is reached directly
            assertEquals("200 1.2.3\n", get(client, target.url("127.0.0.1")));
            assertEquals(1, proxy.forwarded());

            // This takes effect for the next request because get builds a fresh client from the
            // current settings on each call.
            client.setAuthenticator(null);
            assertEquals("407 ", get(client, target.url("localhost")));
            // Two requests, not three: the 407 came from the proxy, which never passed the third
            // request on.
            assertEquals(2, target.requests());
        }
    }

    /**
     * Builds and closes one client per request and reduces the response to its status code, a
     * space and the body, with an empty body text when the response has no entity.
     */
    private static String get(HttpProxyClient client, String url) throws Exception {
        try (CloseableHttpClient http = client.createHttpClient()) {
            return http.execute(new HttpGet(url), response -> response.getCode() + " "
                    + (response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity())));
        }
    }
}
