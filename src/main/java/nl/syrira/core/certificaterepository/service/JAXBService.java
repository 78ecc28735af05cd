package nl.syrira.core.certificaterepository.service;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import nl.syrira.core.certificaterepository.model.TTPInformation;
import nl.syrira.core.certificaterepository.service.unmarshalling.OTIS;

import org.apache.commons.io.FileUtils;

/**
 * Service to wrap JAXB functionality to (de)serialize OTIS and TTPInformation XML files to its internal data structure.
 */
public class JAXBService {
    /**
     * The same file is read by the convert methods and overwritten by
     * convertTTPInformationObjectToXMLFile.
     */
    private final File file;

    public JAXBService(File file) {
        this.file = file;
    }

    /**
     * Converts XML data to an object conform the OTIS XML schema.
     *
     * @param xml Bytearray containing the file data
     * @return object containing the data
     */

    public OTIS convertToOTISObject(byte[] xml) throws JAXBException {
        JAXBContext jaxbContext = JAXBContext.newInstance(OTIS.class);
        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        // The parser reads the bytes itself, so the encoding the XML declares is honoured.
        return (OTIS) jaxbUnmarshaller.unmarshal(new ByteArrayInputStream(xml));
    }

    /**
     * <p>
     * Converts a file of the OTIS XML format to an object which can be used
     * to parse the information for use in the TTP application.
     * <p>
     *
     * @return An object containing the OTIS information
     * @throws FileNotFoundException the file could not be read.
     */

    public OTIS convertXMLFileToOTISObject() throws JAXBException, FileNotFoundException {
        try {
            return convertToOTISObject(FileUtils.readFileToByteArray(file));
        } catch (IOException e) {
            // Any read failure, not only a missing file, is reported as FileNotFoundException, and
            // the original exception is not kept as the cause.
            throw new FileNotFoundException("File: " + file.getPath() + " not found!");
        }
    }

    /**
     * Converts a file of the (internal) TTPInformation XML format to an object which can be used
     * to parse the information for use in the application.
     *
     * @return An object containing the TTPInformation
     * @throws FileNotFoundException the file does not exist.
     */
    public TTPInformation convertXMLFileToTTPInformationObject() throws JAXBException, FileNotFoundException {
        JAXBContext jaxbContext = JAXBContext.newInstance(TTPInformation.class);
        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

        try (InputStream in = new FileInputStream(file)) {
            return (TTPInformation) jaxbUnmarshaller.unmarshal(in);
        } catch (FileNotFoundException fnfe) {
            // Rethrown unchanged so that callers can still tell a missing file apart from other
            // errors.
            throw fnfe;
        } catch (IOException ioe) {
            // Other IOExceptions, such as one raised while closing the stream, are wrapped in an
            // unchecked exception because this method declares none.
            throw new RuntimeException("Wrapping IOException on previously unclosed reader", ioe);
        }
    }

    /**
     * Converts a {@link TTPInformation} data structure to an XML file using JAXB.
     *
     * @param ttpInformation {@link TTPInformation} object to be exported to an XML file
     */
    public void convertTTPInformationObjectToXMLFile(TTPInformation ttpInformation) throws JAXBException {
        JAXBContext context = JAXBContext.newInstance(TTPInformation.class);
        Marshaller marshaller = context.createMarshaller();
        // Indented output keeps the stored file readable.
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(ttpInformation, file);
    }
}
