/*
 * Builds PvmSecurityConfigImpl from three sources and checks that it serves client, CMT and
 * destination certificates from the right one. The sources are a keystore holding a CA-issued
 * client certificate, a CertificateCache whose active TTP information has destination "cached",
 * and ShippedCertificates whose file has destination "shipped".
 */
package nl.syrira.core.crypto.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import nl.syrira.core.certificaterepository.CertificateCache;
import nl.syrira.core.certificaterepository.CertificateRepositoryImpl;
import nl.syrira.core.certificaterepository.ShippedCertificates;
import nl.syrira.core.certificaterepository.TtpTestSupport;
import nl.syrira.stubs.OtisStub;
import nl.syrira.testsupport.TestCertificates;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PvmSecurityConfigImplTest {

    @Test
    void configServesTheKeystoreAndCertificatesFromCacheAndShippedInformation(@TempDir Path dir) throws Exception {
        KeyPair keys = TestCertificates.keyPair();
        X509Certificate ca = TestCertificates.ca("CN=CA", keys);
        X509Certificate client = TestCertificates.issue("CN=Client", keys.getPublic()).by(ca, keys.getPrivate()).build();
        // The identity is built directly, so the keystore holds the CA-issued certificate rather
        // than a self-signed one.
        JavaKeystore keystore = new TestIdentity(keys, client).keystore();

        CertificateCache cache = new CertificateCache();
        cache.setCertificateCacheDirectory(dir.toString());
        cache.setActiveCache(TtpTestSupport.ttp(ca, ca, "cached", client));
        ShippedCertificates shipped;
        try (OtisStub document = new OtisStub("")) {
            document.cmt = client;
            document.destinations.put("shipped", ca);
            // The XML is rendered and written before the try block closes the OtisStub.
            shipped = TtpTestSupport.shipped(dir.resolve("shipped.xml"), document.xml());
        }

        PvmSecurityConfigImpl config = new PvmSecurityConfigImpl(keystore, CertificateFactory.getInstance("X.509"),
                "SHA256withRSA", "AES256_CBC", new CertificateRepositoryImpl(), cache, shipped);
        assertEquals(client, config.getClientCertificate());
        assertEquals(ca, config.getCmtCertificate());
        assertEquals(client, config.getDestinationCertificate("cached"));
        // "shipped" exists only in the shipped file, so this lookup must fall back to it.
        assertEquals(ca, config.getDestinationCertificate("shipped"));
    }
}
