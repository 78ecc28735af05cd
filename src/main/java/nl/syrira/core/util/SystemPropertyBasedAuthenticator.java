/*
 * Copies proxy user, password and NTLM settings from JVM system properties into the inherited
 * authenticator fields, then runs the parent's afterPropertiesSet so it sees the values set here.
 */
package nl.syrira.core.util;

import java.util.Properties;

public class SystemPropertyBasedAuthenticator extends PropertyBasedAuthenticator {

    public final static String HTTP_PROXY_USER = "http.proxyUser";
    public final static String HTTP_PROXY_PASSWORD = "http.proxyPassword";

    public final static String PROXY_DOMAIN_NTLM = "proxy.domain.ntlm";
    public final static String PROXY_AUTHENTICATION_SCHEMA_NTLM = "proxy.authenticationschema.ntlm";


    @Override
    public void afterPropertiesSet() throws Exception {
        Properties systemProperties = System.getProperties();
        // Only a key that is present overrides the inherited value, so an unset property leaves
        // any earlier configured value in place.
        if( systemProperties.containsKey(HTTP_PROXY_USER)) {
            setProxyUser(System.getProperty(HTTP_PROXY_USER));
        }
        if( systemProperties.containsKey(HTTP_PROXY_PASSWORD)) {
            setProxyPassword(System.getProperty(HTTP_PROXY_PASSWORD));
        }

        // NTLM is switched on only when this property equals "true", ignoring case; the domain is
        // then read as is and is null when unset.
        if( "true".equalsIgnoreCase(System.getProperty(PROXY_AUTHENTICATION_SCHEMA_NTLM))) {
            setNtlmAuthentication(System.getProperty(PROXY_AUTHENTICATION_SCHEMA_NTLM));
            setDomain(System.getProperty(PROXY_DOMAIN_NTLM));
        }

        super.afterPropertiesSet();
    }

}
