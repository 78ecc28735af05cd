/*
 * Checks that a repository built from two TTPInformation objects resolves destination certificates
 * and supported methods. The first object holds an entry under a salted hash of "dest" and an
 * entry under the plain key "plain"; the second holds "shipped". Lookups by plain name, by hash,
 * by plain key and through the second object all succeed, and an unknown name gives null. Method
 * lookup returns only the entries marked supported, and "SYRIRA" for a destination with no stored
 * method list.
 */
package nl.syrira.core.certificaterepository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import nl.syrira.core.certificaterepository.model.DestinationCertificate;
import nl.syrira.core.certificaterepository.model.TTPInformation;
import nl.syrira.core.certificaterepository.service.unmarshalling.SupportedMethod;
import nl.syrira.testsupport.TestCertificates;

import org.junit.jupiter.api.Test;

class CertificateRepositoryImplTest {

    @Test
    void looksUpDestinationsByPlainAndHashedNameAndTheirMethods() throws Exception {
        X509Certificate ca = TestCertificates.ca("CN=CA", TestCertificates.keyPair());
        X509Certificate other = TestCertificates.ca("CN=Other", TestCertificates.keyPair());
        String hashed = TTPInformation.hashDestinationName("dest", "SHA-256", "salt");
        TTPInformation info = TtpTestSupport.ttp(ca, ca, hashed, ca);
        info.setAlgorithm("SHA-256");
        info.setSalt("salt");
        info.getDestinationCertificates().put("plain", new DestinationCertificate("plain", other));
        info.getDestinationMethods().put(hashed, new ArrayList<>(List.of(method("MAIL", true), method("FTP", false))));
        TTPInformation shipped = TtpTestSupport.ttp(ca, ca, "shipped", other);
        CertificateRepositoryImpl repository = new CertificateRepositoryImpl(info, shipped);

        assertEquals(ca, repository.getDestinationCertificate("dest").getCertificate());
        assertEquals(ca, repository.getDestinationCertificate(hashed).getCertificate());
        assertEquals(other, repository.getDestinationCertificate("plain").getCertificate());
        assertEquals(other, repository.getDestinationCertificate("shipped").getCertificate());
        assertNull(repository.getDestinationCertificate("unknown"));

        // MAIL is stored as supported and FTP as not, so the expected list drops FTP.
        assertEquals(List.of("MAIL"), repository.getSupportedMethods("dest"));
        assertEquals(List.of("SYRIRA"), repository.getSupportedMethods("plain"));
    }

    private static SupportedMethod method(String name, boolean supported) {
        SupportedMethod method = new SupportedMethod();
        method.setName(name);
        method.setSupported(supported);
        return method;
    }
}
