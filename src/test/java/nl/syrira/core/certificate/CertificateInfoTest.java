/*
 * Builds a CA and a certificate signed by it with known names and validity, then checks what
 * CertificateInfo.of reports about it.
 */
package nl.syrira.core.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneOffset;

import nl.syrira.testsupport.TestCertificates;

import org.junit.jupiter.api.Test;

class CertificateInfoTest {

    @Test
    void describesACertificate() {
        KeyPair caKeys = TestCertificates.keyPair();
        X509Certificate ca = TestCertificates.ca("CN=Test CA,O=Lab", caKeys);
        LocalDate from = LocalDate.of(2024, 3, 1);
        // The validity runs from noon UTC to noon UTC. The formatted day then stays the same in
        // any zone within twelve hours of UTC.
        X509Certificate cert = TestCertificates.issue("CN=Jan,OU=Dept", TestCertificates.keyPair().getPublic())
                .validity(from.atTime(12, 0).toInstant(ZoneOffset.UTC), from.plusYears(1).atTime(12, 0).toInstant(ZoneOffset.UTC))
                .by(ca, caKeys.getPrivate()).build();

        CertificateInfo info = CertificateInfo.of(cert);

        assertEquals("Jan", info.getSubjectCN());
        assertEquals("Test CA", info.getIssuerCN());
        // The CN=Jan,OU=Dept name is expected back as OU=Dept, CN=Jan.
        assertEquals("OU=Dept, CN=Jan", info.getSubjectDN());
        assertEquals("2024-03-01", info.getNotValidBefore("yyyy-MM-dd"));
        assertEquals("2025-03-01", info.getNotValidAfter("yyyy-MM-dd"));
        // The 2048-bit test key is expected to report 112 bits of security.
        assertEquals(2048, info.getKeyBits());
        assertEquals(112, info.getBitsOfSecurity());
        // The fingerprint is shortened to its first six characters, such as AB:CD:, then ..., then
        // its last three characters.
        assertTrue(info.toString().matches("\\[OU=Dept, CN=Jan, SHA1=[0-9A-F:]{6}\\.\\.\\.[0-9A-F:]{3}, validity=2024-03-01:2025-03-01]"),
                info.toString());
    }
}
