/*
 * Builds an Apache HttpClient 5 classic client whose routes follow a proxy selector, with optional
 * proxy credentials and optional two-way TLS. The setters must be called before createHttpClient,
 * which reads the current field values on each call. Routing comes from the configured
 * PropertyBasedProxySelector or else the JVM default selector. Credentials, an auth-scheme
 * registry and a proxy authentication strategy are added only when a proxy host, port and user are
 * all configured. When doTwoWayTls is set, a pooled connection manager built on sslContext
 * replaces the builder's default one.
 */
package nl.syrira.core.util.http;

import java.net.ProxySelector;
import java.util.Arrays;

import javax.net.ssl.SSLContext;

import nl.syrira.core.util.PropertyBasedAuthenticator;
import nl.syrira.core.util.PropertyBasedProxySelector;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.auth.AuthSchemeFactory;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.CredentialsProvider;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.DefaultAuthenticationStrategy;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.auth.BasicSchemeFactory;
import org.apache.hc.client5.http.impl.auth.BearerSchemeFactory;
import org.apache.hc.client5.http.impl.auth.DigestSchemeFactory;
import org.apache.hc.client5.http.impl.auth.KerberosSchemeFactory;
import org.apache.hc.client5.http.impl.auth.NTLMSchemeFactory;
import org.apache.hc.client5.http.impl.auth.SPNegoSchemeFactory;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.impl.routing.SystemDefaultRoutePlanner;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.routing.HttpRoutePlanner;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpProxyClient {

    private final static Logger LOGGER = LoggerFactory.getLogger(HttpProxyClient.class);

    private SSLContext sslContext;
    private boolean doTwoWayTls;
    private PropertyBasedProxySelector proxySelector;
    private PropertyBasedAuthenticator authenticator;

    /**
     * Each call builds a new client from the settings as they are at that moment.
     */
    public CloseableHttpClient createHttpClient() {
        return createHttpProxyClient();
    }

    private CloseableHttpClient createHttpProxyClient() {

        HttpClientBuilder builder = HttpClients.custom();

        // Add proxy settings
        builder.setRoutePlanner(createRoutePlanner());

        // Do authentication with proxy
        CredentialsProvider credentialsProvider = createCredentialsProvider();
        // A null provider means no proxy or no proxy user, so the builder keeps its default auth
        // setup; otherwise the scheme registry, credentials and strategy are installed together.
        if( credentialsProvider != null) {
            enableNTLM(builder);
            builder.setDefaultCredentialsProvider(credentialsProvider);

            // Set rules when to use authentication
            builder.setProxyAuthenticationStrategy(new DefaultAuthenticationStrategy());
        }

        // Without this flag the builder creates its own default connection manager, and sslContext
        // is not read at all.
        if( doTwoWayTls ) {
            // Do two-way TLS using sslContext 
            SSLConnectionSocketFactory sslSocketFactory = SSLConnectionSocketFactoryBuilder
                .create()
                .setSslContext(sslContext)
                .build();

            HttpClientConnectionManager httpClientConnectionManager = PoolingHttpClientConnectionManagerBuilder
                .create()
                .setSSLSocketFactory(sslSocketFactory)
                .build();

            builder.setConnectionManager(httpClientConnectionManager);
        }

        return builder.build();
    }
    
    /**
     * Enable NTLM and the other supported proxy authentication schemes.
     */
    private void enableNTLM(HttpClientBuilder builder) {
        // The preferred list sets the order tried when the proxy offers several schemes, Kerberos
        // first and Basic last; each name matches a key registered below.
        RequestConfig config = RequestConfig.custom()
                .setProxyPreferredAuthSchemes(Arrays.asList("Kerberos", "Negotiate", "NTLM", "Bearer", "Digest", "Basic"))
                .build();
        builder.setDefaultRequestConfig(config);
        
        // All six factories are registered, not only NTLM, so the client can answer whichever of
        // these challenges the proxy sends.
        Registry<AuthSchemeFactory> asr =
            RegistryBuilder.<AuthSchemeFactory>create()
             .register("Bearer", BearerSchemeFactory.INSTANCE)
             .register("Digest", DigestSchemeFactory.INSTANCE)
             .register("Basic", BasicSchemeFactory.INSTANCE)
             .register("NTLM", NTLMSchemeFactory.INSTANCE)
             .register("Negotiate", SPNegoSchemeFactory.DEFAULT)
             .register("Kerberos", KerberosSchemeFactory.DEFAULT)
            .build();
        
        builder.setDefaultAuthSchemeRegistry(asr);
    }

    private HttpRoutePlanner createRoutePlanner() {
        // A null proxySelector falls back to the JVM-wide ProxySelector.getDefault().
        return new SystemDefaultRoutePlanner(ObjectUtils.defaultIfNull(proxySelector, ProxySelector.getDefault()));
    }

    private CredentialsProvider createCredentialsProvider() {
        // Credentials are scoped to the proxy host and port, so without both there is nothing to
        // bind them to; for example host "proxy" with an empty port returns null.
        if( proxySelector == null ||
            StringUtils.isEmpty(proxySelector.getProxyHost()) ||
            StringUtils.isEmpty(proxySelector.getProxyPort()))  {
            return null;  // no proxy  
        }
        
        // A user is required; the password is then read with toCharArray(), so it must be non-null
        // whenever a user is set.
        if( authenticator != null && ! StringUtils.isEmpty(authenticator.getProxyUser())) {
            LOGGER.debug("Establishing credentials provider for proxy host " + proxySelector.getProxyHost() + ":" + proxySelector.getProxyPortNumber() );
            // The scope holds the proxy host and numeric port, so these credentials only match
            // challenges from that host and port.
            AuthScope authScope = new AuthScope(proxySelector.getProxyHost(), proxySelector.getProxyPortNumber());  

            BasicCredentialsProvider provider = new BasicCredentialsProvider();


            // NTLM gets domain-qualified NTCredentials with no workstation name; otherwise a plain
            // user and password pair is stored under the same scope.
            if(authenticator.isNltm()) {
                LOGGER.debug("NTLM credentials for user " + authenticator.getDomain() + "\\" + authenticator.getProxyUser());
                NTCredentials credentials = new NTCredentials(
                    authenticator.getProxyUser(), authenticator.getProxyPassword().toCharArray(), null /* assume local host */, authenticator.getDomain());

                provider.setCredentials(authScope, credentials);

            } else { 
                LOGGER.debug("BASIC auth credentials for user " + authenticator.getProxyUser());
                UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
                    authenticator.getProxyUser(), authenticator.getProxyPassword().toCharArray());

                provider.setCredentials(authScope, credentials);
            }

            return provider;

        } else {
            return null;
        }
    }


    public void setSslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public void setDoTwoWayTls(boolean doTwoWayTls) {
        this.doTwoWayTls = doTwoWayTls;
    }

    /**
     * The selector both picks the route and supplies the host and port that decide whether
     * credentials are set up.
     */
    public void setProxySelector(PropertyBasedProxySelector proxySelector) {
        this.proxySelector = proxySelector;
    }

    public void setAuthenticator(PropertyBasedAuthenticator authenticator) {
        this.authenticator = authenticator;
    }



}
