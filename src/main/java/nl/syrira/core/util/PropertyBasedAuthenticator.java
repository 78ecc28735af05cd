/*
 * Holds proxy credentials set through bean setters. Once Spring calls afterPropertiesSet with a
 * proxy user configured, it installs a JVM-wide default Authenticator. That inner authenticator
 * answers only proxy challenges, prefixing the user with the domain and a backslash when NTLM is
 * enabled and a domain is set.
 */
package nl.syrira.core.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Authenticates using property-based information.
 */
public class PropertyBasedAuthenticator extends Authenticator implements InitializingBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyBasedAuthenticator.class);

    private boolean active = false;
    private String proxyUser;
    private String proxyPassword;
    private String domain;
    private String ntlmAuthentication;

    public void setProxyUser(final String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public void setProxyPassword(final String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setNtlmAuthentication(String enabled) {
        this.ntlmAuthentication = enabled;
    }

    /**
     * Alternative spelling that delegates to setNtlmAuthentication, so either property name
     * configures the same flag.
     */
    public void setNltmAuthentication(String enabled) {
        setNtlmAuthentication(enabled);
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Only the exact lowercase string "true" enables NTLM; null, "TRUE" or "yes" leave it off.
     */
    public boolean isNtlm() {
        return "true".equals(ntlmAuthentication);
    }

    public boolean isNltm() {
        return isNtlm();
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        if (!StringUtils.isEmpty(proxyUser)) {
            LOGGER.info(String.format("Configuring PropertyBasedAuthenticator with username %s",
                    proxyUser));
            // Replaces the default for every connection in the JVM. The inner class reads the
            // fields at challenge time, so later setter calls still change the credentials it
            // sends.
            Authenticator.setDefault(new ProxyAuthenticator());
            active = true;
        } else {
            LOGGER.info("No authentication for proxy configured");
        }
    }

    private String getDomainParameter() {
        // Example: domain CORP with NTLM set to "true" yields "CORP\", so the user name sent
        // becomes "CORP\" followed by the proxy user.
        if ("true".equals(ntlmAuthentication)
                && !StringUtils.isEmpty(domain)) {
            return domain + "\\";
        }
        return "";
    }

    private class ProxyAuthenticator extends Authenticator {
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            if (getRequestorType() == RequestorType.PROXY) {
                // proxyPassword must be non-null here, otherwise toCharArray throws
                // NullPointerException when a proxy challenge arrives.
                return new PasswordAuthentication(getDomainParameter() + proxyUser,
                        proxyPassword.toCharArray());
            } else {
                // The base Authenticator returns null, so non-proxy requests get no credentials.
                return super.getPasswordAuthentication();
            }
        }
    }
}
