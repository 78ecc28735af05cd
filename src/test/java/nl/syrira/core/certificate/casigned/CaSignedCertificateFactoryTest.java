/*
 * Drives the CASIGNED path of CertificateSupport against a fresh CertificatePortalStub for each
 * test. wire() connects a CSRServiceImpl to the stub, hands it to a CaSignedCertificateFactory and
 * registers a listener. stop() closes the portal after each test. The stub's hello properties
 * carry the polling schedule. The listener records every callback as "max/attempt", so tests can
 * assert the exact sequence. create() fills the parameters a CA-signed request needs and returns
 * whatever certificate the portal signs.
 */
package nl.syrira.core.certificate.casigned;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;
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

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CaSignedCertificateFactoryTest {
    private static final KeyPair KEYS = TestCertificates.keyPair();
    private final CertificateSupport support = new CertificateSupport();
    private final List<String> progress = new ArrayList<>();
    private CertificatePortalStub portal;
    private CSRServiceImpl csr;

    @BeforeEach
    void wire() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        portal = new CertificatePortalStub();
        // Polling schedule as served by the portal: no initial wait, a 500 ms interval and at most
        // five attempts; the 5 reappears as max in the progress entries.
        portal.hello.setProperty("tlewsInitialWaitMillis", "0000");
        portal.hello.setProperty("tlewsAttemptIntervalMillis", "0500");
        portal.hello.setProperty("tlewsMaxAttempts", "5");
        csr = new CSRServiceImpl();
        csr.setEndpointUrl(portal.url());
        csr.setHttpClientFactory(new HttpProxyClient());
        CaSignedCertificateFactory factory = new CaSignedCertificateFactory();
        factory.setCsrDelegate(csr);
        factory.setCertificateCountry("NL");
        factory.setSignatureAlgorithm("SHA256withRSA");
        support.setFactories(Map.of(CertificateType.CASIGNED, factory));
        support.configureListener((max, attempt) -> progress.add(max + "/" + attempt));
    }

    @AfterEach
    void stop() {
        portal.close();
    }

    /**
     * Builds the request from fixed personal data; the activation code keeps its hyphens here,
     * unlike the cleaned codes in the self-signed tests.
     */
    private X509Certificate create() {
        CertificateParameters parameters = new CertificateParameters();
        parameters.setActivationCode("ABCD-EF01-2345-6789");
        parameters.setName("Jan Jansen");
        parameters.setZipcode("1234AB");
        parameters.setCity("Town");
        parameters.setAddress("Street 1");
        parameters.setEmailAddress("jan@example.nl");
        return (X509Certificate) support.createCertificate(CertificateType.CASIGNED, KEYS, parameters);
    }

    @Test
    void pollsThroughRetryToTheCertificateThatThePortalSigns() throws Exception {
        // Overrides the initial wait for this test only; the timing check at the end relies on
        // this 2000.
        portal.hello.setProperty("tlewsInitialWaitMillis", "2000");
        X509Certificate cert = create();

        assertEquals(portal.ca.getSubjectX500Principal(), cert.getIssuerX500Principal());
        cert.verify(portal.ca.getPublicKey());
        assertEquals(KEYS.getPublic(), cert.getPublicKey());
        assertTrue(cert.getSubjectX500Principal().getName().contains("OU=ZTTP/CSR/"));
        // The listener is called three times, always with max 5: twice at attempt 0, then once at
        // attempt 1.
        assertEquals(List.of("5/0", "5/0", "5/1"), progress);
        // the first poll waits the initial wait after the signing request
        long waited = portal.firstCallMillis.get("getCertificate") - portal.firstCallMillis.get("createCertificate");
        assertTrue(waited >= 2000, "" + waited);
    }

    @Test
    void createsWithoutAProgressListener() {
        // A null listener must not break creation.
        support.configureListener(null);
        assertEquals(KEYS.getPublic(), create().getPublicKey());
    }

    @Test
    void notReadyPortalIsNotAskedAndUnknownCodeIsRefused() {
        // With the portal reporting not ready, creation fails before any polling, which leaves
        // progress empty.
        portal.hello.setProperty("ready", "false");
        assertEquals("Remote service not ready", assertThrows(CertificateSupportException.class, this::create).getMessage());
        assertEquals(List.of(), progress);
        // An unknown request id comes back as the message key in brackets.
        assertEquals("[error.certificate.service.unknown]",
                assertThrows(CertificateSupportException.class, () -> csr.getCertificate("0000000000000000")).getMessage());
    }
}
