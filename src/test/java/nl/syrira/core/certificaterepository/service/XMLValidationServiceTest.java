/*
 * Validates one valid and one invalid document against otis.xsd through three overloads of
 * validateXMLStructure: a File, a Spring Resource and a byte array. The valid document must pass
 * each call. The invalid one must throw XMLValidationException from each.
 */
package nl.syrira.core.certificaterepository.service;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import nl.syrira.core.certificaterepository.exception.XMLValidationException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

class XMLValidationServiceTest {
    private static final Resource XSD = new ClassPathResource("otis.xsd");
    private static final String VALID = "<CMT><ContactDetails><Certificate>x</Certificate></ContactDetails></CMT>";
    /**
     * ContactDetails without its Certificate child is what makes this document fail the schema.
     */
    private static final String INVALID = "<CMT><ContactDetails/></CMT>";

    @Test
    void validateXMLStructureChecksFilesResourcesAndBytes(@TempDir Path dir) throws Exception {
        XMLValidationService service = new XMLValidationService();
        Path file = Files.writeString(dir.resolve("otis.xml"), VALID);
        service.validateXMLStructure(file.toFile(), XSD);
        service.validateXMLStructure(new ByteArrayResource(VALID.getBytes()), XSD);
        service.validateXMLStructure(VALID.getBytes(), XSD);

        // Rewrites the same file in place, so the File overload sees the new content.
        Files.writeString(file, INVALID);
        assertThrows(XMLValidationException.class, () -> service.validateXMLStructure(file.toFile(), XSD));
        assertThrows(XMLValidationException.class, () -> service.validateXMLStructure(new ByteArrayResource(INVALID.getBytes()), XSD));
        assertThrows(XMLValidationException.class, () -> service.validateXMLStructure(INVALID.getBytes(), XSD));
    }
}
