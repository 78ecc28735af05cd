/*
 * Loads a keystore and keeps the private key, certificate and certificate chain of its first
 * alias. init first tries the platform's default keystore type. If that fails for reasons other
 * than a wrong password, init writes the bytes to a temporary file and lets KeyStore detect the
 * type from the file. Any failure caught inside init clears all four fields. isInitialized only
 * checks the KeyStore field, and the getters return null on an instance that was never loaded.
 */
package nl.syrira.core.crypto.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import nl.syrira.core.crypto.Keystore;
import nl.syrira.core.resource.ResourceFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaKeystore implements Keystore {

    private static final Logger LOGGER = LoggerFactory.getLogger("ROOT");

    private KeyStore keyStore;
    private PrivateKey privateKey;
    private Certificate certificate;
    private Certificate[] trustChain;

    /**
     * Leaves every field null; init must be called before the getters return anything.
     */
    public JavaKeystore() {
    }

    public JavaKeystore(String keystorePath, String password) throws IOException {
        // No path means no loading and no error, and the instance stays uninitialized.
        if (keystorePath == null || keystorePath.isEmpty()) {
            LOGGER.debug("No keystorePath given, skipping initialization.");
            return;
        }
        LOGGER.debug(String.format("Loading keystore from location: %s", keystorePath));
        // IOExceptions from opening, reading or closing the resource are only logged, and the
        // instance stays uninitialized. This includes a wrong-password error rethrown by init.
        try (InputStream inputStream = new ResourceFactory().create(keystorePath).getInputStream()) {
            init(inputStream, password);
        } catch (IOException e) {
            LOGGER.warn("Unable to load keystore.", e);
        }
    }

    @Override
    public boolean init(InputStream inputStream, String password) throws IOException {
        // Every failure path sets this to false so the finally block wipes the fields.
        boolean success = true;
        try {
            // password must not be null, or toCharArray throws NullPointerException.
            char[] passwordArray = password.toCharArray();
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Read once, so the type detection below gets the whole keystore, not what the first
            // load left of the stream.
            byte[] content = inputStream.readAllBytes();
            try {
                keyStore.load(new ByteArrayInputStream(content), passwordArray);
            } catch (NoSuchAlgorithmException | CertificateException e) {
                LOGGER.warn("Unable to load keystore using default type, attempting to detect type.", e);
                keyStore = null;
            } catch (IOException e) {
                // A load IOException whose message mentions a password is passed to the caller.
                // Any other IOException falls through to type detection.
                keyStore = null;
                detectIncorrectPassword(e);
                LOGGER.warn("Unable to load keystore using default type, attempting to detect type.", e);
            }

            if (keyStore == null) {
                //Keystore could not be loaded with the default type, check if file is some other type:
                File keystoreFile = File.createTempFile("keyStore", "");
                try {
                    try (OutputStream outputStream = new FileOutputStream(keystoreFile)) {
                        outputStream.write(content);
                    }
                    keyStore = KeyStore.getInstance(keystoreFile, passwordArray); //last option
                } finally {
                    // The temporary file is deleted whether or not type detection succeeded.
                    if (!keystoreFile.delete()) {
                        LOGGER.warn(String.format("Deleting temporary keystore file %s failed, it may still exist.", keystoreFile.getAbsolutePath()));
                    }
                }
            }

            Enumeration<String> aliases = keyStore.aliases();
            // Only the first alias is used. With several entries, whichever the enumeration lists
            // first wins.
            String alias = aliases.hasMoreElements() ? aliases.nextElement() : null;
            if (alias == null) {
                LOGGER.error("Unable to find any keys in keystore.");
                success = false;
                return false;
            }

            // getKey returns null when the alias holds no key entry, for example a
            // trusted-certificate-only alias.
            privateKey = (PrivateKey) keyStore.getKey(alias, passwordArray);
            if (privateKey == null) {
                LOGGER.error("Unable to find private key for keystore.");
                // These three checks continue after a failure so each missing part is logged, but
                // any one of them makes init return false.
                success = false;
            }
            certificate = keyStore.getCertificate(alias);
            if (certificate == null) {
                LOGGER.error("Unable to get certificate for keystore.");
                success = false;
            }
            trustChain = keyStore.getCertificateChain(alias);
            if (trustChain == null) {
                LOGGER.error("Unable to get trust chain for keystore.");
                success = false;
            }

        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | UnrecoverableKeyException e) {
            LOGGER.error("Failed to load keystore", e);
            success = false;
        } finally {
            if (!success) {
                keyStore = null;
                privateKey = null;
                certificate = null;
                trustChain = null;
            }
        }
        // After a failure the finally block has nulled keyStore, so this is false; on success it
        // is true.
        return keyStore != null;
    }

    private void detectIncorrectPassword(IOException e) throws IOException {
        if (e.getMessage() != null && e.getMessage().contains("password")) {
            throw e;
        }
    }

    private KeyStore loadKeyStoreWithDefaultType(InputStream inputStream, char[] passwordArray) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(inputStream, passwordArray);
        return keyStore;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    @Override
    public Certificate getCertificate() {
        return certificate;
    }

    @Override
    public Certificate[] getTrustChain() {
        return trustChain;
    }

    @Override
    public boolean isInitialized() {
        return keyStore != null;
    }
}
