package nl.syrira.core.certificaterepository.service;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Validator;

import nl.dorvolio.syrira.xml.XMLFactoryCache;
import nl.syrira.core.certificaterepository.exception.XMLValidationException;

import org.apache.commons.io.FileUtils;
import org.springframework.core.io.Resource;
import org.xml.sax.SAXException;

/**
 * Service to validate the XML structure of an OTIS XML file using an XSD.
 */
public class XMLValidationService {

    /**
     * Validates the XML structure of an OTIS XML file with an XML Schema (XSD).
     *
     * @param xmlFile File containing the XML data
     * @param xsd     XML Schema
     * @throws IOException      File errors or schema initialisation problems
     */
    public void validateXMLStructure(File xmlFile, Resource xsd) throws IOException {
        validateXMLStructure(FileUtils.readFileToByteArray(xmlFile), xsd);
    }

        /**
         * Validates the XML structure of an OTIS XML file with an XML Schema (XSD).
         *
         * @param xml Resource containing the XML data
         * @param xsd     XML Schema
         * @throws IOException      File errors or schema initialisation problems
         */
    public void validateXMLStructure(Resource xml, Resource xsd) throws IOException {
        try (InputStream in = xml.getInputStream()) {
            validateXMLStructure(in.readAllBytes(), xsd);
        }
    }

    /**
     * Validates the XML structure of an OTIS XML file with an XML Schema (XSD).
     *
     * @param xml Bytearray containing the file data
     * @param xsd     XML Schema
     * @throws IOException      File errors or schema initialisation problems
     * @throws XMLValidationException    File is not valid
     */
    public void validateXMLStructure(byte[] xml, Resource xsd) throws IOException, XMLValidationException {
        Validator v;
        try (InputStream xsdIn = xsd.getInputStream()) {
            // The schema is compiled again on every call. A schema that cannot be loaded is
            // reported as IOException, which keeps it apart from an invalid document.
            v = XMLFactoryCache.getSchemaFactory().newSchema(new StreamSource(xsdIn)).newValidator();
        }
        catch (SAXException e) {
            throw new IOException("Schema init problem", e);
        }
        try {
            // The parser reads the bytes itself, so the encoding the XML declares is honoured.
            v.validate(new StreamSource(new ByteArrayInputStream(xml)));
        }
        catch (SAXException e) {
            // Only the parser message is kept. The other overloads declare only IOException, so
            // XMLValidationException must be unchecked or a subclass of IOException.
            throw new XMLValidationException("XML structure is incorrect: "+e.getMessage());
        }
    }

}
