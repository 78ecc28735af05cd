/*
 * Applies three revocation-related JVM settings once Spring has injected this bean's properties:
 * two system properties and one security property. Each is set from a boolean field that defaults
 * to true. Because these settings are JVM-wide, they affect any certificate checking in the
 * process that reads them after afterPropertiesSet runs. A later write to the same property
 * overwrites the earlier value.
 */
package nl.syrira.core.util.securityutil;

import java.security.Security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Sets system properties according to the settings during property injection configuration.
 */

public class CertificateRevocationSupport implements InitializingBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateRevocationSupport.class);

    /**
     * Feeds the checkRevocation system property; like the other flags, it must be set before
     * afterPropertiesSet to take effect.
     */
    private boolean checkRevocation = true;

    /* Enables checking of the CRL Distribution Point extension of certificates */
    private boolean enableCRLDP = true;

    /* Enables OCSP checking through the ocsp.enable security property */
    private boolean enableOCSPChecking = true;

    public void setCheckRevocation(boolean checkRevocation) {
        this.checkRevocation = checkRevocation;
    }

    public void setEnableCRLDP(boolean enableCRLDP) {
        this.enableCRLDP = enableCRLDP;
    }

    public void setEnableOCSPChecking(boolean enableOCSPChecking) {
        this.enableOCSPChecking = enableOCSPChecking;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        if (checkRevocation) {
            LOGGER.info("Enabling certificate revocation check");
        } else {
            LOGGER.info("Disabling certificate revocation check");
        }
        // The property is written even when the flag is false, so an existing true value in the
        // JVM is overwritten rather than left in place.
        setSystemProperty("com.sun.net.ssl.checkRevocation", String.valueOf(checkRevocation));
        setSystemProperty("com.sun.security.enableCRLDP", String.valueOf(enableCRLDP));
        // ocsp.enable is a Security property, not a system property, which is why it goes through
        // a separate helper.
        setSecurityProperty("ocsp.enable", String.valueOf(enableOCSPChecking));
    }

    private void setSecurityProperty(String propertyName, String value) {
        LOGGER.debug("Setting Security property " + propertyName + " to " + value);
        Security.setProperty(propertyName, value);
    }

    private void setSystemProperty(String propertyName, String value) {
        LOGGER.debug("Setting System property " + propertyName + " to " + value);
        System.setProperty(propertyName, value);
    }
}
