/*
 * Contract for reading certificate data from TTPInformation: destination certificates by name, CA
 * and CMT certificates, and the methods a destination supports. It also lets callers replace the
 * current data, its CA list and a separately held shipped copy.
 */
package nl.syrira.core.certificaterepository;

import jakarta.xml.bind.JAXBException;

import java.util.Collection;
import java.util.List;

import nl.syrira.core.certificaterepository.model.CACertificate;
import nl.syrira.core.certificaterepository.model.CMTCertificate;
import nl.syrira.core.certificaterepository.model.DestinationCertificate;
import nl.syrira.core.certificaterepository.model.TTPInformation;

public interface CertificateRepository {
	
	DestinationCertificate getDestinationCertificate(String destinationName);

	List<CACertificate> getCACertificates();

	CMTCertificate getCMTCertificate();
	
	void setTTPInformation(TTPInformation ttpInformation) throws JAXBException;

	void setShippedTTPInformation(TTPInformation shippedTTPInformation);
	
	void setCACertificates(List<CACertificate> caCertificates);

	/**
	 * Names of the methods the given destination supports.
	 */
	Collection<String> getSupportedMethods(String destination);

}
