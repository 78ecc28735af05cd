/*
 * Checks that the system-property proxy selector and authenticator take the http.proxy* properties
 * and the NTLM switches once afterPropertiesSet has run, so the properties are set before either
 * bean starts. After each test the properties are cleared and the JVM-wide default ProxySelector
 * and Authenticator captured for that test are put back.
 */
package nl.syrira.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SystemPropertyBasedProxySelectorTest {
    /**
     * Map.of holds each key once, and restoreJvm clears exactly these keys, so a property added
     * here is also removed after the test.
     */
    private static final Map<String, String> PROPERTIES = Map.of("http.proxyHost", "proxy.test",
            "http.proxyPort", "3128", "http.proxyUser", "bob", "http.proxyPassword", "pw",
            "proxy.authenticationschema.ntlm", "true", "proxy.domain.ntlm", "CORP");
    /**
     * JUnit creates a new instance per test method by default, so these fields hold the defaults
     * as they were just before that test ran.
     */
    private final ProxySelector jvmSelector = ProxySelector.getDefault();
    private final Authenticator jvmAuthenticator = Authenticator.getDefault();

    @AfterEach
    void restoreJvm() {
        PROPERTIES.keySet().forEach(System::clearProperty);
        ProxySelector.setDefault(jvmSelector);
        Authenticator.setDefault(jvmAuthenticator);
    }

    @Test
    void selectorAndAuthenticatorReadSystemProperties() throws Exception {
        PROPERTIES.forEach(System::setProperty);
        SystemPropertyBasedProxySelector selector = new SystemPropertyBasedProxySelector();
        selector.afterPropertiesSet();
        SystemPropertyBasedAuthenticator authenticator = new SystemPropertyBasedAuthenticator();
        authenticator.afterPropertiesSet();

        InetSocketAddress proxy = (InetSocketAddress) selector.select(URI.create("http://target.test/")).get(0).address();
        assertEquals("proxy.test:3128", proxy.getHostString() + ":" + proxy.getPort());
        // An underscore is not allowed in a host name, so java.net.URI parses this authority
        // without a host and getHost returns null, yet the test expects the same proxy as for a
        // normal host.
        assertEquals(proxy, selector.select(URI.create("http://under_score.test/")).get(0).address());
        assertEquals("bob/pw/CORP", authenticator.getProxyUser() + "/" + authenticator.getProxyPassword()
                + "/" + authenticator.getDomain());
        assertTrue(authenticator.isActive() && authenticator.isNtlm());
    }
}
