/*
 * Reads shipped TTP information from an XML file through ShippedCertificates, validated against
 * otis.xsd. OtisStub is used here only to render document XML with xml(). The test covers a plain
 * document and a file that declares ISO-8859-1 and has a non-ASCII destination name. It also
 * covers a document that fails the schema and a resource that does not exist.
 */
package nl.syrira.core.certificaterepository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import nl.syrira.core.certificaterepository.exception.XMLValidationException;
import nl.syrira.core.certificaterepository.model.TTPInformation;
import nl.syrira.stubs.OtisStub;
import nl.syrira.testsupport.TestCertificates;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.ClassPathResource;

class ShippedCertificatesTest {

    @Test
    void getShippedTTPInformationReadsTheValidatedFile(@TempDir Path dir) throws Exception {
        X509Certificate ca = TestCertificates.ca("CN=CA", TestCertificates.keyPair());
        try (OtisStub document = new OtisStub("")) {
            document.cmt = ca;
            document.cas.put(ca, "ROUTE");
            document.destinations.put("dest", ca);
            TTPInformation info = TtpTestSupport.shipped(dir.resolve("shipped.xml"), document.xml()).getShippedTTPInformation();
            assertEquals(ca, info.getCmtCertificate().getCertificate());
            assertEquals(ca, info.getCaCertificates().getFirst().getCertificate());
            assertEquals(ca, info.getDestinationCertificates().get("dest").getCertificate());

            // The é in "café" is outside ASCII, so its bytes differ between encodings.
            document.destinations.put("caf\u00e9", ca);
            Path latin1 = dir.resolve("latin1.xml");
            ShippedCertificates declared = TtpTestSupport.shipped(latin1, "");
            Files.writeString(latin1, "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + document.xml(), StandardCharsets.ISO_8859_1);
            assertEquals(ca, declared.getShippedTTPInformation().getDestinationCertificates().get("caf\u00e9").getCertificate());

            document.cmt = null;
            ShippedCertificates invalid = TtpTestSupport.shipped(dir.resolve("invalid.xml"), document.xml());
            assertThrows(XMLValidationException.class, invalid::getShippedTTPInformation);
            // A classpath resource that does not exist makes getShippedTTPInformation return null
            // rather than throw.
            invalid.setXmlFile(new ClassPathResource("missing.xml"));
            assertNull(invalid.getShippedTTPInformation());
        }
    }
}
