/*
 * Spring factory bean that supplies an SSLContext: the system default when two-way SSL is off,
 * otherwise a custom context with client key material. Key material comes from the first keystore
 * pair whose path resolves to an existing file and whose password is non-empty, falling back to
 * the second pair. Failures while locating or loading a keystore are logged and swallowed, so a
 * context without key material is still produced. The setters must run before Spring calls
 * createInstance, because keystoreType and the pairs are only read there.
 */
package nl.syrira.core.factory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

import nl.syrira.core.resource.ResourceFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.core.io.Resource;

/**
 * {@link AbstractFactoryBean} subclass for creating and configuring
 * {@link SSLContext} objects with keystores/keys and password.
 */
public class SSLContextFactoryBean extends AbstractFactoryBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(SSLContextFactoryBean.class);

    /**
     * Defaults to false, so without configuration no keystore is read at all.
     */
    private boolean enableTwoWaySsl = false;
    private String keystore1;
    private String password1;
    private String keystore2;
    private String password2;
    private String keystoreType;
    /**
     * Resolves keystore paths to Spring Resources, both for the existence check and for loading.
     */
    private ResourceFactory resourceFactory = new ResourceFactory();

    @Override
    public Class<?> getObjectType() {
        return SSLContext.class;
    }

    @Override
    protected SSLContext createInstance() throws Exception {
        SSLContext context;
        if (enableTwoWaySsl) {
            LOGGER.debug("Two-way SSL is enabled, creating custom SSLContext");
            context = createCustomContext();
        } else {
            LOGGER.debug("Two-way SSL is disabled, returning system-default SSLContext");
            context = SSLContexts.createSystemDefault();
        }
        return context;
    }

    /**
     * @return {@link SSLContext} with given keystore and password.
     */
    private SSLContext createCustomContext() throws KeyManagementException, NoSuchAlgorithmException {
        final SSLContextBuilder builder = SSLContexts.custom();
        try {
            // The password is checked only after the path, so a pair with an existing file but an
            // empty password falls through to the second pair.
            if (validKeyStore(keystore1) && StringUtils.isNotEmpty(password1)) {
                LOGGER.debug(String.format("Loading keystore material at %s for two-way SSL.", keystore1));
                builder.loadKeyMaterial(loadKeystore(keystore1, password1), password1.toCharArray());
            } else if (validKeyStore(keystore2) && StringUtils.isNotEmpty(password2)) {
                LOGGER.debug(String.format("Loading keystore material at %s for two-way SSL.", keystore2));
                builder.loadKeyMaterial(loadKeystore(keystore2, password2), password2.toCharArray());
            } else {
                LOGGER.warn("Two-way SSL is enabled but no keystore material has been configured.");
            }
        } catch (Exception e) {
            LOGGER.warn("Two-way SSL is enabled but no keystore material has been configured.", e);
        }
        // Built even when no key material was loaded; errors from build itself propagate to
        // Spring.
        return builder.build();
    }

    /**
     * @return {@link KeyStore} at the given <tt>keystorePath</tt> location.
     * @throws IOException when the keystore cannot be initialized.
     */
    @SuppressWarnings("squid:S2095")
    private KeyStore loadKeystore(String keystorePath, String password) throws IOException {
        Resource resource = this.resourceFactory.create(keystorePath);
        // The stream is closed by try-with-resources whether loading succeeds or fails.
        try (InputStream inputStream = resource.getInputStream()) {
            // keystoreType must name a type the platform supports; otherwise loading fails and the
            // context is built without key material.
            KeyStore keystore = KeyStore.getInstance(keystoreType);
            // A wrong password or malformed data makes load throw IOException, which passes out of
            // this method unwrapped.
            keystore.load(inputStream, password.toCharArray());
            return keystore;
        } catch (CertificateException e) {
            String message = "Could not initialize keystore: " + e.getMessage();
            LOGGER.error(message, e);
            // Checked keystore exceptions are logged and rethrown as IOException, so callers
            // handle a single exception type.
            throw new IOException(message, e);
        } catch (NoSuchAlgorithmException e) {
            String message = "Could not initialize keystore: " + e.getMessage();
            LOGGER.error(message, e);
            throw new IOException(message, e);
        } catch (KeyStoreException e) {
            String message = "Password is not correct for keystore with location " + resource.getFile().getAbsolutePath();
            LOGGER.error(message, e);
            throw new IOException(message, e);
        }
    }

    /**
     * @param keystorePath the keystore location (or null).
     * @return true if <tt>keystorePath</tt> is not empty and the location can be found.
     * @throws IOException when the <tt>keystorePath</tt> resource cannot be initialized.
     */
    private boolean validKeyStore(String keystorePath) throws IOException {
        if (!StringUtils.isEmpty(keystorePath)) {
            Resource resource = this.resourceFactory.create(keystorePath);
            // getFile throws IOException for resources that are not on the file system, and the
            // caller catches it.
            File file = resource.getFile();
            if (!file.exists()) {
                LOGGER.error(String.format("Two-Way TLS could not be initiated because keystore [%s] could not be found",
                        file.getAbsolutePath()));
                return false;
            }
            return true;
        }
        // Null or empty paths count as not configured.
        return false;
    }

    public void setKeystore1(String keystore1) {
        this.keystore1 = keystore1;
    }

    public void setPassword1(String password1) {
        this.password1 = password1;
    }

    public void setKeystore2(String keystore2) {
        this.keystore2 = keystore2;
    }

    public void setPassword2(String password2) {
        this.password2 = password2;
    }

    public void setKeystoreType(String keystoreType) {
        this.keystoreType = keystoreType;
    }

    public void setEnableTwoWaySsl(boolean enableTwoWaySsl) {
        this.enableTwoWaySsl = enableTwoWaySsl;
    }
}
