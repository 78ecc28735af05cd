package nl.syrira.core.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Provides a proxy to be used based on information in properties.
 * <p>
 * By default, the NO_PROXY proxy is returned if there is no proxy configured or if the URI that is selected is the
 * same host as the proxy host.
 * <p>
 * Configuration used:<br/>
 * * proxyHost: name of the proxy host<br/>
 * * proxyPort: port of the proxy, e.g. 3128<br/>
 * * type: type of the proxy, HTTP by default.
 * <p>
 * Also this provider will register itself as the default proxy selector.
 */
public class PropertyBasedProxySelector extends ProxySelector implements InitializingBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyBasedProxySelector.class);

    private String proxyHost;
    private String proxyPort;
    private Proxy.Type proxyType = Proxy.Type.HTTP;

    /**
     * Always a single-entry list, either the configured proxy or NO_PROXY. Set only in
     * afterPropertiesSet.
     */
    private List<Proxy> proxies;

    @Override
    public List<Proxy> select(final URI uri) {
        LOGGER.debug("Proxy requested for URI " + uri);
        // Requests to the proxy host itself go direct. The comparison is exact and case-sensitive;
        // a URI without a parsed host (e.g. one with an underscore) gets the configured proxy.
        if (StringUtils.equals(uri.getHost(), proxyHost)) {
            return Collections.singletonList(Proxy.NO_PROXY);
        }
        return proxies;
    }

    @Override
    public void connectFailed(final URI uri, final SocketAddress sa, final IOException ioe) {
        String message = String.format("Unable to connect to %s using proxy %s", uri, sa);
        LOGGER.error(message, ioe);
    }

    public void setProxyHost(final String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(final String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setType(final Proxy.Type proxyType) {
        this.proxyType = proxyType;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public Proxy.Type getProxyType() {
        return proxyType;
    }

    /** Returns proxy port encoded as a number, -1 if not a number is found in proxyport. */
    public int getProxyPortNumber() {
        try {
            // Any parse failure, including a null port, gives -1 instead of an exception.
            return Integer.valueOf(proxyPort);
        } catch (Exception e) {
            LOGGER.error(proxyPort + "is not a proxyport. Consider a number between 1 and 65535");
            return -1;
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Both host and port are needed; otherwise all connections go direct.
        if (!StringUtils.isEmpty(proxyHost)
            && !StringUtils.isEmpty(proxyPort)) {
            LOGGER.info(String.format("Configuring PropertyBasedProxySelector to use %s proxy %s:%s",
                proxyType, proxyHost, proxyPort));
            // The address is left unresolved, so the proxy name is not looked up at startup. A
            // non-numeric port throws NumberFormatException here and stops bean initialisation.
            proxies = Collections.singletonList(new Proxy(proxyType,
                InetSocketAddress.createUnresolved(proxyHost,Integer.valueOf(proxyPort))));
        } else {
            proxies = Collections.singletonList(Proxy.NO_PROXY);
        }
        // Registers this instance JVM-wide, replacing any earlier default selector, even when no
        // proxy is configured.
        ProxySelector.setDefault(this);
    }
}
