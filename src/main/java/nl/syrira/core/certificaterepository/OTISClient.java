/*
 * Retrieves current TTPInformation from an OTIS URL. The response bytes are downloaded, validated
 * against an XSD, unmarshalled into an OTIS object and converted by TTPInformationService. The
 * access token is converted once in the constructor; setAccessToken replaces it later as given.
 * otisUrl and xsd must be set through their setters before getTTPInformation is called.
 */
package nl.syrira.core.certificaterepository;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Collections;

import nl.dorvolio.syrira.pvm.service.config.PasswordDecryptingPropertyPlaceholderConfigurer;
import nl.syrira.core.certificaterepository.exception.XMLValidationException;
import nl.syrira.core.certificaterepository.model.TTPInformation;
import nl.syrira.core.certificaterepository.service.DownloadService;
import nl.syrira.core.certificaterepository.service.JAXBService;
import nl.syrira.core.certificaterepository.service.TTPInformationException;
import nl.syrira.core.certificaterepository.service.TTPInformationService;
import nl.syrira.core.certificaterepository.service.XMLValidationService;
import nl.syrira.core.certificaterepository.service.unmarshalling.OTIS;
import nl.syrira.core.crypto.impl.TimeBasedOneTimePassword;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

public class OTISClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(OTISClient.class);
    private static final String DEFAULT_TOKEN_PROPERTY_KEY = "otis.client.defaultToken";

    private final DownloadService downloadService;
    private final TTPInformationService ttpInformationService;
    private final XMLValidationService xmlValidationService;
    private String otisUrl;
    private Resource xsd;
    /**
     * The initial value is passed through the configurer in the constructor, and the result
     * replaces this field.
     */
    private String accessToken = "encrypted:OTIS_ACCESS_TOKEN_PLACEHOLDER";

    public OTISClient(DownloadService downloadService, TTPInformationService ttpInformationService, XMLValidationService xmlValidationService) {
        this.downloadService = downloadService;
        this.ttpInformationService = ttpInformationService;
        this.xmlValidationService = xmlValidationService;

        //Handle the decryption of the default token for accessing OTIS:
        PasswordDecryptingPropertyPlaceholderConfigurer configurer = new PasswordDecryptingPropertyPlaceholderConfigurer();
        // Declares the property key as one whose value is encrypted, so convert treats the token
        // under that key accordingly.
        configurer.setExpectedCryptedKeys(Collections.singletonList(DEFAULT_TOKEN_PROPERTY_KEY));
        this.accessToken = configurer.convert(DEFAULT_TOKEN_PROPERTY_KEY, accessToken);
    }

    public TTPInformation getTTPInformation() throws JAXBException, IOException, CertificateException, TTPInformationException, XMLValidationException {
        // No file is given because this service is used here only to convert in-memory bytes.
        JAXBService jaxbService = new JAXBService(null);

        LOGGER.info("Downloading OTIS data from: " + otisUrl);
        // A blank token sends null as the second argument. Otherwise a new
        // TimeBasedOneTimePassword is built from the token on every call, and its string form is
        // sent.
        byte[] responseData = downloadService.downloadFile(otisUrl, StringUtils.isBlank(accessToken) ? null : new TimeBasedOneTimePassword(accessToken).toString());

        // Validation comes before unmarshalling, so bytes that fail the XSD never reach
        // conversion.
        xmlValidationService.validateXMLStructure(responseData, xsd);
        OTIS otis = jaxbService.convertToOTISObject(responseData);
        return ttpInformationService.createTTPInformation(otis);
    }

    public void setOtisUrl(String otisUrl) {
        this.otisUrl = otisUrl;
    }

    public void setXsd(Resource xsd) {
        this.xsd = xsd;
    }

    /**
     * The given value is stored as is, without the conversion the constructor applies.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
