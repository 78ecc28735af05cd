/*
 * Writes one identity into PKCS12, JKS and JCEKS keystores. Each is loaded through JavaKeystore by
 * a "file:" path and by a "classpath:" path, and the private key, certificate and one-element
 * trust chain are checked. A keystore from JavaKeystoreFactory starts uninitialised and is
 * initialised from a stream. A wrong password must leave a keystore uninitialised with a null
 * private key.
 */
package nl.syrira.core.crypto.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.Certificate;

import nl.syrira.core.crypto.Keystore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaKeystoreTest {
    private static final TestIdentity IDENTITY = TestIdentity.of("CN=Keystore");

    @Test
    void loadsFirstKeyEntryFromFileAndClasspath(@TempDir Path dir) throws Exception {
        // The test class's code-source location. Files written there can be found as classpath
        // resources when classes load from a directory.
        Path classes = Path.of(JavaKeystoreTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (String type : new String[] {"PKCS12", "JKS", "JCEKS"}) {
            Path file = Files.write(dir.resolve("store." + type), IDENTITY.store(type));
            Path onClasspath = Files.write(classes.resolve("issue5-store." + type), IDENTITY.store(type));
            try {
                for (String path : new String[] {"file:" + file, "classpath:issue5-store." + type}) {
                    Keystore keystore = new JavaKeystore(path, TestIdentity.PASSWORD);
                    assertTrue(keystore.isInitialized(), path);
                    assertEquals(IDENTITY.keys().getPrivate(), keystore.getPrivateKey());
                    assertEquals(IDENTITY.certificate(), keystore.getCertificate());
                    assertArrayEquals(new Certificate[] {IDENTITY.certificate()}, keystore.getTrustChain());
                }
            } finally {
                // Deleting in finally removes the classpath copy even when an assertion fails.
                Files.delete(onClasspath);
            }
        }
        Keystore fromFactory = new JavaKeystoreFactory().createKeystore();
        assertFalse(fromFactory.isInitialized());
        // init returns true once the stream and password load.
        assertTrue(fromFactory.init(new ByteArrayInputStream(IDENTITY.store("PKCS12")), TestIdentity.PASSWORD));
        assertEquals(IDENTITY.certificate(), fromFactory.getCertificate());
    }

    @Test
    void wrongPasswordLeavesKeystoreUninitialized(@TempDir Path dir) throws Exception {
        for (String type : new String[] {"PKCS12", "JKS"}) {
            Path file = Files.write(dir.resolve("store." + type), IDENTITY.store(type));
            Keystore keystore = new JavaKeystore("file:" + file, "wrong");
            assertFalse(keystore.isInitialized(), type);
            // An uninitialised keystore gives null as its private key.
            assertNull(keystore.getPrivateKey());
        }
    }
}
