/*
 * Fills the inherited proxy host and port from the http.proxyHost and http.proxyPort system
 * properties, when present, before the parent's afterPropertiesSet runs.
 */
package nl.syrira.core.util;

import java.util.Properties;

class SystemPropertyBasedProxySelector extends PropertyBasedProxySelector {

    private final static String HTTP_PROXY_HOST = "http.proxyHost";
    private final static String HTTP_PROXY_PORT = "http.proxyPort";


    @Override
    public void afterPropertiesSet() throws Exception {
        Properties systemProperties = System.getProperties();
        if( systemProperties.containsKey(HTTP_PROXY_HOST) ) {
            setProxyHost(System.getProperty(HTTP_PROXY_HOST));
        }
        if( systemProperties.containsKey(HTTP_PROXY_PORT) ) {
            setProxyPort(systemProperties.getProperty(HTTP_PROXY_PORT));
        }
        super.afterPropertiesSet();
    }

}
