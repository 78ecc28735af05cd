/*
 * Tests CertificateSupport in three areas: key and password generation, portal queries routed
 * through a CASIGNED factory, and writing keystores to disk. KEYS and CERT are built once and
 * shared by every test. JUnit makes a new test instance per method, so each test gets its own
 * support. In the portal test, support reaches the stub only through the
 * CaSignedCertificateFactory, which delegates to a CSRServiceImpl pointed at the stub's URL.
 */
package nl.syrira.core.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Properties;

import nl.syrira.core.certificate.casigned.CaSignedCertificateFactory;
import nl.syrira.core.certificate.casigned.csr.CSRServiceImpl;
import nl.syrira.core.crypto.Keystore;
import nl.syrira.core.util.http.HttpProxyClient;
import nl.syrira.stubs.CertificatePortalStub;
import nl.syrira.testsupport.TestCertificates;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateSupportTest {
    private static final KeyPair KEYS = TestCertificates.keyPair();
    /**
     * CERT is signed with the private key of KEYS and given no issuer certificate, so it serves
     * below both as the leaf and as its own one-element chain.
     */
    private static final X509Certificate CERT = TestCertificates.issue("CN=Jan", KEYS.getPublic()).by(null, KEYS.getPrivate()).build();
    private final CertificateSupport support = new CertificateSupport();

    @Test
    void generatesKeyPairAndPassword() {
        support.setKeySize(2048);
        support.setSizePassword(20);

        KeyPair keys = support.generateKeyPair();
        String password = support.generatePassword();

        assertEquals(2048, ((RSAPublicKey) keys.getPublic()).getModulus().bitLength());
        assertEquals(20, password.length());
        // The password may use only letters, digits and the characters + # % : . ! - (the trailing
        // hyphen in the class is literal).
        assertTrue(password.matches("[a-zA-Z0-9+#%:.!-]{20}"), password);
        // Two 20-character random passwords are expected to differ; a collision is possible but
        // vanishingly unlikely.
        assertNotEquals(password, support.generatePassword());
    }

    @Test
    void readsPortalStatusAndRequestsAnActivationCode() throws Exception {
        // Registering an already installed provider returns -1 and changes nothing, so repeating
        // this across tests is harmless.
        Security.addProvider(new BouncyCastleProvider());
        try (CertificatePortalStub portal = new CertificatePortalStub()) {
            // With pattern dd-MM-yyyy, "01-02-2024" means 1 February 2024; the check below expects
            // the start of that day in the system zone.
            portal.hello.setProperty("basedate", "01-02-2024");
            portal.hello.setProperty("basedate.pattern", "dd-MM-yyyy");
            portal.hello.setProperty("emailHostCheck.enabled", "true");
            portal.hello.setProperty("activationcodeRequest.enabled", "true");
            CSRServiceImpl csr = new CSRServiceImpl();
            csr.setEndpointUrl(portal.url());
            csr.setHttpClientFactory(new HttpProxyClient());
            CaSignedCertificateFactory factory = new CaSignedCertificateFactory();
            factory.setCsrDelegate(csr);
            // Only CASIGNED has a factory, which is why SELFSIGNED reports not ready.
            support.setFactories(Map.of(CertificateType.CASIGNED, factory));

            assertTrue(support.isReady(CertificateType.CASIGNED));
            assertFalse(support.isReady(CertificateType.SELFSIGNED));
            assertEquals(LocalDate.of(2024, 2, 1).atStartOfDay(ZoneId.systemDefault()).toInstant(),
                    support.getBaseDate(CertificateType.CASIGNED).toInstant());
            assertTrue(support.isEmailHostCheckEnabled());
            assertTrue(support.isActivationcodeRequestEnabled());

            // CERT goes into the request as the expiring certificate; the stub's lastAcr shows
            // that the certificate and email address reached the portal unchanged.
            Keystore expiring = support.createSyriRaKeystore(KEYS, CERT, new Certificate[] {CERT});
            Properties answer = support.requestActivationcode(new ActivationcodeRequest("jan@example.nl", expiring, portal.ca));
            assertEquals("success", answer.getProperty("result"));
            assertEquals("jan@example.nl", portal.lastAcr.getEmailAddress());
            assertEquals(CERT, portal.lastAcr.getExpiringCertificate());
        }
    }

    @Test
    void writesKeystoresThatLoadBack(@TempDir Path dir) throws Exception {
        char[] password = "secret".toCharArray();
        KeyStore keyStore = support.createKeystore(CERT, KEYS.getPrivate(), password);
        Keystore syriRa = support.createSyriRaKeystore(KEYS, CERT, new Certificate[] {CERT});

        // The file name is the prefix plus today's date as yyyyMMdd plus ".p12", for example
        // ks20240201.p12. A second write into the same directory gets "-1" appended instead of
        // overwriting.
        File first = support.writeKeystore(keyStore, password, dir.toFile(), "ks");
        File second = support.writeKeystore(keyStore, password, dir.toFile(), "ks");

        String date = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        assertEquals(dir.resolve("ks" + date + ".p12").toFile(), first);
        assertEquals(dir.resolve("ks" + date + "-1.p12").toFile(), second);
        KeyStore loaded = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(second)) {
            loaded.load(in, password);
        }
        // createKeystore stores the key and certificate under the alias "key" with the given
        // password.
        assertEquals(KEYS.getPrivate(), loaded.getKey("key", password));
        assertEquals(CERT, loaded.getCertificate("key"));
        // assertSame shows the SyriRa keystore holds the very objects passed in.
        assertSame(KEYS.getPrivate(), syriRa.getPrivateKey());
        assertSame(CERT, syriRa.getCertificate());

        // a directory it cannot write in sends the keystore to the user home, under a name still free there
        String home = System.getProperty("user.home");
        // Pointing user.home at dir makes the fallback land where ks<date>.p12 and ks<date>-1.p12
        // already exist, so the next free name is -2. The finally block restores the real home for
        // later tests.
        System.setProperty("user.home", dir.toString());
        try {
            assertEquals(dir.resolve("ks" + date + "-2.p12").toFile(), support.writeKeystore(keyStore, password, dir.resolve("missing").toFile(), "ks"));
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
