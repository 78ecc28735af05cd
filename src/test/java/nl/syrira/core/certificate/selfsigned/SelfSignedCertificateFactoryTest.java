/*
 * Tests the two self-signed factories. OfflineSelfSignedCertificateFactory builds the certificate
 * entirely locally. SelfSignedCertificateFactory also registers the certificate with a portal stub
 * through CSRServiceImpl and needs a reference back to the CertificateSupport. parameters()
 * supplies untidy input, so the expected subject shows exactly how the factory normalises each
 * field. The last test turns a SelfSignedRegistrationRequest into post data, parses it back and
 * shows that a one-character change is refused.
 */
package nl.syrira.core.certificate.selfsigned;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.syrira.core.certificate.CertificateParameters;
import nl.syrira.core.certificate.CertificateSupport;
import nl.syrira.core.certificate.CertificateSupportException;
import nl.syrira.core.certificate.CertificateType;
import nl.syrira.core.certificate.casigned.csr.CSRServiceImpl;
import nl.syrira.core.util.http.HttpProxyClient;
import nl.syrira.stubs.CertificatePortalStub;
import nl.syrira.testsupport.TestCertificates;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SelfSignedCertificateFactoryTest {
    private static final KeyPair KEYS = TestCertificates.keyPair();
    private final CertificateSupport support = new CertificateSupport();

    @BeforeAll
    static void registerBouncyCastle() {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Double space in the name, lower-case postcode with a space and a mixed-case email: each is
     * normalised in the subject checked below.
     */
    static CertificateParameters parameters(String activationCode) {
        CertificateParameters parameters = new CertificateParameters();
        parameters.setActivationCode(activationCode);
        parameters.setName("Jan  Jansen");
        parameters.setDepartment("Lab");
        parameters.setZipcode("1234 ab");
        parameters.setCity("Town");
        parameters.setAddress("Street 1");
        parameters.setEmailAddress("Jan@Example.nl");
        return parameters;
    }

    private X509Certificate offline(String country, String activationCode) {
        OfflineSelfSignedCertificateFactory factory = new OfflineSelfSignedCertificateFactory();
        factory.setCertificateCountry(country);
        factory.setValidityPeriodInYears(2);
        support.setFactories(Map.of(CertificateType.SELFSIGNED, factory));
        return (X509Certificate) support.createCertificate(CertificateType.SELFSIGNED, KEYS, parameters(activationCode));
    }

    @Test
    void offlineCertificateCarriesTheParametersAndTheCodeAsSerial() throws Exception {
        // Country "nl" and a code with hyphens, spaces and mixed case check that the factory
        // cleans both.
        X509Certificate cert = offline("nl", "AB12-cd34 ef56 7890 ff");

        // Traced through: "Jan  Jansen" becomes "Jan Jansen". "AB12-cd34 ef56 7890 ff" loses its
        // separators and is lower-cased into OU=ZTTP/AC:ab12cd34ef567890/. "1234 ab" becomes
        // "1234AB", joined with city and address in L. "nl" becomes C=NL, and the email is
        // lower-cased.
        assertEquals("CN=Jan Jansen,OU=ZTTP/AC:ab12cd34ef567890/,OU=Lab,L=1234AB Town Street 1,C=NL,E=jan@example.nl",
                X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).toString());
        // Issuer equals subject and the signature verifies with the certificate's own public key,
        // so it is truly self-signed.
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        cert.verify(KEYS.getPublic());
        // The cleaned activation code, read as hexadecimal, becomes the serial number.
        assertEquals(new BigInteger("ab12cd34ef567890", 16), cert.getSerialNumber());
        LocalDate from = LocalDate.now();
        // Validity runs from the start of today in the system zone to the same day two years
        // later, matching setValidityPeriodInYears(2).
        assertEquals(from.atStartOfDay(ZoneId.systemDefault()).toInstant(), cert.getNotBefore().toInstant());
        assertEquals(from.plusYears(2).atStartOfDay(ZoneId.systemDefault()).toInstant(), cert.getNotAfter().toInstant());
        // In X.509 key-usage order, only digitalSignature (0), keyEncipherment (2) and
        // dataEncipherment (3) are set.
        assertArrayEquals(new boolean[] {true, false, true, true, false, false, false, false, false}, cert.getKeyUsage());
        // -1 means the basic-constraints extension does not mark this as a CA.
        assertEquals(-1, cert.getBasicConstraints());
    }

    @Test
    void offlineRefusesMissingCountryAndNonHexCode() {
        // A missing country is refused with its message key; a code containing non-hex letters is
        // refused too.
        assertEquals("[selfsignedcertificatebuilder.country.required]",
                assertThrows(CertificateSupportException.class, () -> offline(null, "ab12")).getMessage());
        assertThrows(CertificateSupportException.class, () -> offline("NL", "xyz"));
    }

    @Test
    void registeredCertificateIsParsedByThePortalAndACodeIsUsedOnce() throws Exception {
        try (CertificatePortalStub portal = new CertificatePortalStub()) {
            CSRServiceImpl csr = new CSRServiceImpl();
            csr.setEndpointUrl(portal.url());
            csr.setHttpClientFactory(new HttpProxyClient());
            SelfSignedCertificateFactory factory = new SelfSignedCertificateFactory();
            factory.setCsrDelegate(csr);
            factory.setCertificateSupport(support);
            factory.setCertificateCountry("NL");
            support.setFactories(Map.of(CertificateType.SELFSIGNED, factory));
            // The progress entries checked below report max 145 for this duration setting.
            portal.hello.setProperty("selfSignedMaxDurationMillis", "45500");
            List<String> steps = new ArrayList<>();
            support.configureListener((max, step) -> steps.add(max + "/" + step));

            X509Certificate cert = (X509Certificate) support.createCertificate(CertificateType.SELFSIGNED, KEYS, parameters("0123-4567-89ab-cdef"));

            // The portal receives the exact certificate, the cleaned code and the email address in
            // its original case; only the subject lower-cases the address.
            assertEquals(cert, portal.lastSsrr.getSelfsigned());
            assertEquals("0123456789abcdef", portal.lastSsrr.getActivationCode());
            assertEquals("Jan@Example.nl", portal.lastSsrr.getEmailAddress());
            // Entries 1 to 3 count up by one under max 145; the first entry is left out of the
            // check.
            assertEquals(List.of("145/1", "145/2", "145/3"), steps.subList(1, 4));
            // The same code written without hyphens is still refused as reused, because codes are
            // compared after cleaning.
            assertEquals("[error.certificate.service.acreused]", assertThrows(CertificateSupportException.class,
                    () -> support.createCertificate(CertificateType.SELFSIGNED, KEYS, parameters("0123456789abcdef"))).getMessage());
        }
    }

    @Test
    void registrationRequestParsesAndRefusesATamperedOne() {
        X509Certificate cert = offline("NL", "00ff");
        // " 00FF " is trimmed and lower-cased, as the parsed "00ff" shows.
        SelfSignedRegistrationRequest ssrr = new SelfSignedRegistrationRequest(" 00FF ", "jan@example.nl",
                support.createSyriRaKeystore(KEYS, cert, new X509Certificate[] {cert}));

        SelfSignedRegistrationRequest parsed = SelfSignedRegistrationRequest.parse(ssrr.getPostData(), null);

        assertEquals(cert, parsed.getSelfsigned());
        assertEquals("00ff", parsed.getActivationCode());
        assertEquals(ssrr.getTimestamp(), parsed.getTimestamp());
        assertFalse(parsed.getPostData().isEmpty());
        String data = ssrr.getPostData();
        int i = data.length() / 2;
        // Replaces the middle character with 'A', or with 'B' if it already was 'A', so the data
        // always changes; parsing it must then throw.
        String tampered = data.substring(0, i) + (data.charAt(i) == 'A' ? 'B' : 'A') + data.substring(i + 1);
        assertThrows(RuntimeException.class, () -> SelfSignedRegistrationRequest.parse(tampered, null));
    }
}
