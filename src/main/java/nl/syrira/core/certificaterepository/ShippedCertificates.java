/*
 * Loads the TTPInformation that ships as a resource with the application, by the same validate,
 * unmarshal and convert steps used for downloaded OTIS data. The XML file, XSD and both services
 * come in through setters and must all be set before getShippedTTPInformation is called.
 */
package nl.syrira.core.certificaterepository;

import jakarta.xml.bind.JAXBException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;

import nl.syrira.core.certificaterepository.model.TTPInformation;
import nl.syrira.core.certificaterepository.service.JAXBService;
import nl.syrira.core.certificaterepository.service.TTPInformationException;
import nl.syrira.core.certificaterepository.service.TTPInformationService;
import nl.syrira.core.certificaterepository.service.XMLValidationService;
import nl.syrira.core.certificaterepository.service.unmarshalling.OTIS;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

public class ShippedCertificates {
    private static final Logger LOGGER = LoggerFactory.getLogger(ShippedCertificates.class);

    private TTPInformationService ttpInformationService;
    private XMLValidationService xmlValidationService;
    private Resource xmlFile;
    private Resource xsd;

    /**
     * The whole resource is read into memory, validated against the XSD, then converted. A missing
     * file, certificate errors and TTPInformationException all return null with a warning that
     * names the error. JAXB and other I/O errors propagate.
     */
    public TTPInformation getShippedTTPInformation() throws JAXBException, IOException {
        // The stream is closed by try-with-resources even when validation or conversion throws.
        try (InputStream in = xmlFile.getInputStream()) {
            byte[] xml = in.readAllBytes();
            xmlValidationService.validateXMLStructure(xml, xsd);
            // No file is given because this service is used here only to convert the bytes already
            // read.
            JAXBService jaxbService = new JAXBService(null);
            OTIS otis = jaxbService.convertToOTISObject(xml);
            return ttpInformationService.createTTPInformation(otis);
        } catch (FileNotFoundException | CertificateException | TTPInformationException e) {
        	// Logs the exception's string form, with no stack trace; callers then see only null.
        	LOGGER.warn("Shipped certificates file '" + xmlFile + "' could not be used: " + e);
            return null;
        }
    }

    public void setTtpInformationService(TTPInformationService ttpInformationService) {
        this.ttpInformationService = ttpInformationService;
    }

    public void setXmlValidationService(XMLValidationService xmlValidationService) {
        this.xmlValidationService = xmlValidationService;
    }

    public void setXmlFile(Resource xmlFile) {
        this.xmlFile = xmlFile;
    }

    public void setXsd(Resource xsd) {
        this.xsd = xsd;
    }
}
