/*
 * Round-trips ActivationcodeRequest post data, plain and encrypted for a portal. It checks that a
 * request from a key that does not match its certificate is refused, and that text outside ASCII
 * survives the secured Base64 form.
 */
package nl.syrira.core.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Properties;

import nl.syrira.core.crypto.Keystore;
import nl.syrira.testsupport.TestCertificates;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class ActivationcodeRequestTest {
    private final CertificateSupport support = new CertificateSupport();

    /**
     * The keystore holds the key pair, with the certificate as its only chain element.
     */
    private Keystore keystore(KeyPair keys, X509Certificate cert) {
        return support.createSyriRaKeystore(keys, cert, new Certificate[] {cert});
    }

    @Test
    void portalParsesSignedAndEncryptedRequestsAndRefusesAForeignSigner() {
        Security.addProvider(new BouncyCastleProvider());
        KeyPair keys = TestCertificates.keyPair();
        // A certificate for CN=Jan, signed with its own key and no issuer certificate.
        X509Certificate cert = TestCertificates.issue("CN=Jan", keys.getPublic()).by(null, keys.getPrivate()).build();
        KeyPair portalKeys = TestCertificates.keyPair();
        X509Certificate portal = TestCertificates.ca("CN=Portal", portalKeys);

        // With no portal certificate, parse needs no keystore. The spaces around the address are
        // gone after parsing, and the language comes back as NL.
        ActivationcodeRequest signed = new ActivationcodeRequest(" jan@example.nl ", keystore(keys, cert), null);
        ActivationcodeRequest parsed = ActivationcodeRequest.parse(signed.getPostData(), null);
        assertEquals("jan@example.nl", parsed.getEmailAddress());
        assertEquals(cert, parsed.getExpiringCertificate());
        assertEquals(signed.getFingerprint(), parsed.getFingerprint());
        assertEquals(signed.getTimestamp(), parsed.getTimestamp());
        assertEquals("NL", parsed.getLanguage());

        ActivationcodeRequest encrypted = new ActivationcodeRequest("jan@example.nl", keystore(keys, cert), portal);
        // Encrypted for the portal certificate, so parsing needs the keystore holding the portal's
        // private key.
        assertEquals(cert, ActivationcodeRequest.parse(encrypted.getPostData(), keystore(portalKeys, portal)).getExpiringCertificate());

        // Pairs the portal's keys with Jan's certificate. The key and certificate then disagree,
        // and parse throws with Fingerprint mismatch.
        ActivationcodeRequest foreign = new ActivationcodeRequest("jan@example.nl", keystore(portalKeys, cert), null);
        assertEquals("Fingerprint mismatch", assertThrows(RuntimeException.class,
                () -> ActivationcodeRequest.parse(foreign.getPostData(), null)).getMessage());

        // values outside ASCII read back as they were written
        Properties props = new Properties();
        props.setProperty("name", "Jos\u00e9 \u0141\u00f3d\u017a");
        AbstractPropertiesBasedPostRequest.ValidatingProperties read = new AbstractPropertiesBasedPostRequest.ValidatingProperties();
        // Writes the properties secured for the portal with the "T" type, then loads them back
        // with the portal keystore into read.
        AbstractPropertiesBasedPostRequest.loadPropertiesAndReadSigner(new AbstractPropertiesBasedPostRequest("T")
                .asSecuredBase64Text(props, keystore(keys, cert), portal), "T", keystore(portalKeys, portal), read);
        assertEquals(props.getProperty("name"), read.getProperty("name"));
    }
}
