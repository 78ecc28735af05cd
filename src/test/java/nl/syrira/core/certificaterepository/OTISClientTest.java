/*
 * Runs OTISClient against a local OtisStub server that serves a TTP document, and checks the
 * conversion into TTPInformation. The checks cover the CMT certificate, a CA and its scopes, a
 * destination certificate, its methods and version "2". The same server then gets a request with a
 * wrong access token, which must end in IOException. Once the CMT certificate is cleared, the
 * served document must fail schema validation with XMLValidationException.
 */
package nl.syrira.core.certificaterepository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.syrira.core.certificaterepository.exception.XMLValidationException;
import nl.syrira.core.certificaterepository.model.CACertificateScope;
import nl.syrira.core.certificaterepository.model.TTPInformation;
import nl.syrira.stubs.OtisStub;
import nl.syrira.testsupport.TestCertificates;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class OTISClientTest {

    @Test
    void getTTPInformationFetchesValidatesAndConverts() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        KeyPair keys = TestCertificates.keyPair();
        X509Certificate ca = TestCertificates.ca("CN=CA", keys);
        // The CMT certificate is signed by the CA and carries the same key pair's public key.
        X509Certificate cmt = TestCertificates.issue("CN=CMT", keys.getPublic()).by(ca, keys.getPrivate()).build();
        try (OtisStub otis = new OtisStub("secret")) {
            otis.cmt = cmt;
            otis.cas.put(ca, "cmt, SENDER");
            otis.destinations.put("dest", cmt);
            otis.methods.put("dest", Map.of("MAIL", true));

            TTPInformation info = TtpTestSupport.otisClient(otis.url(), "secret").getTTPInformation();
            assertEquals(cmt, info.getCmtCertificate().getCertificate());
            assertEquals(ca, info.getCaCertificates().getFirst().getCertificate());
            assertEquals(Set.of(CACertificateScope.CMT, CACertificateScope.SENDER), info.getCaCertificates().getFirst().getScope());
            assertEquals(cmt, info.getDestinationCertificates().get("dest").getCertificate());
            assertEquals("MAIL", info.getDestinationMethods().get("dest").getFirst().getName());
            assertEquals("2", info.getVersion());

            // The server was created with token "secret", so any other token must be rejected.
            assertThrows(IOException.class, () -> TtpTestSupport.otisClient(otis.url(), "wrong").getTTPInformation());
            // With no CMT certificate set, the document no longer matches otis.xsd and fetching
            // must throw.
            otis.cmt = null;
            assertThrows(XMLValidationException.class, () -> TtpTestSupport.otisClient(otis.url(), "secret").getTTPInformation());
        }
    }
}
