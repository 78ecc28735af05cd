/*
 * Tests CertificateUtil on certificates made at run time: a self-signed CA and a leaf it issues
 * with two OUs, valid until a fixed instant. It covers the facts read from a certificate, loading
 * a PKCS12 store and taking its single certificate, the validity check that fills translator
 * placeholders, and the properties that CertificateRevocationSupport sets. The BouncyCastle
 * provider is added once, before all tests.
 */
package nl.syrira.core.util.securityutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

import nl.syrira.core.i18n.ITranslator;
import nl.syrira.core.util.securityutil.CertificateUtil.Validity;
import nl.syrira.testsupport.TestCertificates;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateUtilTest {
    /**
     * Two OU values give subjectOU a set of more than one element to return.
     */
    private static final String LEAF_DN = "CN=Leaf,OU=Unit A,OU=Unit B,O=Leaf Org,C=NL";
    private static KeyPair caKeys;
    private static X509Certificate ca;
    private static X509Certificate leaf;

    @BeforeAll
    static void certificates() {
        Security.addProvider(new BouncyCastleProvider());
        caKeys = TestCertificates.keyPair();
        ca = TestCertificates.ca("CN=Test CA,O=Test Org,C=NL", caKeys);
        // The end is a fixed instant turned into an offset from now, because issue takes both
        // bounds as durations from the moment of the call.
        leaf = issue(Duration.ofDays(-1), Duration.between(Instant.now(), Instant.parse("2036-01-21T12:00:00Z")));
    }

    /**
     * Both bounds are offsets from now and may be negative: -9 and -1 days give a certificate that
     * ended yesterday. Each call makes a new key pair and takes a new serial.
     */
    private static X509Certificate issue(Duration from, Duration until) {
        return TestCertificates.issue(LEAF_DN, TestCertificates.keyPair().getPublic())
                .validity(Instant.now().plus(from), Instant.now().plus(until))
                .by(ca, caKeys.getPrivate()).build();
    }

    @Test
    void certificateFacts(@TempDir Path dir) throws Exception {
        String fingerprint = CertificateUtil.fingerprintSHA1(leaf);
        // The expected value is the upper-case hex SHA-1 of the DER encoding, which the
        // fingerprint must equal once its colons are removed.
        String hex = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(leaf.getEncoded()));
        assertEquals(hex, fingerprint.replace(":", ""));
        // 20 digest bytes give 40 hex digits plus 19 colons between them, 59 characters.
        assertEquals(59, fingerprint.length());
        // The abbreviation keeps the first six characters, two bytes with their colons such as
        // AB:CD:, and from index 56 the last three, such as :EF.
        assertEquals(fingerprint.substring(0, 6) + "..." + fingerprint.substring(56),
                CertificateUtil.abbreviateFingerprint(fingerprint));
        assertEquals("Leaf", CertificateUtil.subjectCN(leaf));
        assertEquals(Set.of("Unit A", "Unit B"), CertificateUtil.subjectOU(leaf));
        assertEquals("Test Org", new CertificateUtil().getIssuer(leaf, "O"));
        assertEquals("Test CA", new CertificateUtil().getIssuer(leaf, "OU")); // absent: the first RDN
        assertTrue(CertificateUtil.checkSelfSigned(ca));
        assertFalse(CertificateUtil.checkSelfSigned(leaf));
        // TestCertificates makes 2048-bit RSA keys, hence this algorithm name and size.
        assertEquals("RSA 2048", CertificateUtil.getAlgorithm(leaf) + " " + CertificateUtil.getBitLength(leaf));

        String path = dir.resolve("one.p12").toString();
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading from a null stream creates an empty store that can then take entries.
        store.load(null, null);
        store.setCertificateEntry("leaf", leaf);
        try (FileOutputStream out = new FileOutputStream(path)) {
            store.store(out, "pw".toCharArray());
        }
        KeyStore loaded = CertificateUtil.createKeyStore("PKCS12", path, "pw");
        // A store with one certificate entry yields that certificate; once a second entry is added
        // in memory the test expects the call to fail.
        assertEquals(leaf, CertificateUtil.createSingleCertificate(loaded));
        loaded.setCertificateEntry("ca", ca);
        assertThrows(Exception.class, () -> CertificateUtil.createSingleCertificate(loaded));
    }

    @Test
    void validityWithPlaceholders() throws Exception {
        // MapTranslator writes into this map, so the map shows which placeholders each check has
        // set; later checks overwrite the same keys.
        Map<String, String> placeholders = new HashMap<>();
        CertificateUtil util = new CertificateUtil();
        // A certificate that ends within 30 days counts as about to expire once the check is
        // enabled.
        util.setWarningTermDays(30);
        util.setTranslator(new MapTranslator(placeholders));
        assertEquals(Validity.VALID, util.checkValidityAndSetPlaceholders(issue(Duration.ofDays(-9), Duration.ofDays(-1))));
        assertTrue(placeholders.isEmpty()); // the check is off

        util.setEnableValidityCheck(true);
        // The leaf ends far beyond the 30-day term, so it is VALID, and all placeholders are
        // filled from it, the issuer value coming from the CA's O.
        assertEquals(Validity.VALID, util.checkValidityAndSetPlaceholders(leaf));
        assertEquals("Test Org", placeholders.get("certificate.issuer"));
        assertEquals("Leaf", placeholders.get("certificate.subject.cn"));
        assertEquals(CertificateUtil.fingerprintSHA1(leaf), placeholders.get("certificate.sha1"));
        // without a format text the end date reads year, month, day
        assertEquals(LocalDate.ofInstant(leaf.getNotAfter().toInstant(), ZoneId.systemDefault()).toString(),
                placeholders.get("certificate.validity.endDate"));
        // Ten days left falls inside the 30-day term, and the days-remaining placeholder reads 10.
        assertEquals(Validity.ABOUT_TO_EXPIRE, util.checkValidityAndSetPlaceholders(issue(Duration.ofDays(-1), Duration.ofDays(10))));
        assertEquals("10", placeholders.get("certificate.validity.days.remaining"));
        // A certificate that ended a day ago is EXPIRED, and days remaining goes negative, to -1.
        assertEquals(Validity.EXPIRED, util.checkValidityAndSetPlaceholders(issue(Duration.ofDays(-9), Duration.ofDays(-1))));
        assertEquals("-1", placeholders.get("certificate.validity.days.remaining"));
    }

    @Test
    void revocationSupportSetsItsSwitches() throws Exception {
        // All three switches off must show as the text false in two system properties and in the
        // ocsp.enable security property.
        CertificateRevocationSupport support = new CertificateRevocationSupport();
        support.setCheckRevocation(false);
        support.setEnableCRLDP(false);
        support.setEnableOCSPChecking(false);
        support.afterPropertiesSet();
        assertEquals("false false false", System.getProperty("com.sun.net.ssl.checkRevocation") + " "
                + System.getProperty("com.sun.security.enableCRLDP") + " " + Security.getProperty("ocsp.enable"));
    }

    /** The caller's translator: keeps the placeholders it is given. */
    private record MapTranslator(Map<String, String> placeholders) implements ITranslator {
        /**
         * getText echoes the key and no translation is ever reported, so only setPlaceholderValue
         * affects what the tests see.
         */
        public String getText(String key) {
            return key;
        }

        public void setPlaceholderValue(String placeholder, String value) {
            placeholders.put(placeholder, value);
        }

        public boolean isTranslationAvailable(String key) {
            return false;
        }

        public String getTextOrDefault(String key, String defaultValue) {
            return defaultValue;
        }
    }
}
