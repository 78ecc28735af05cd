/*
 * JAXB-bound wrapper around a single X509 certificate, which is read and written through
 * X509CertificateAdapter under the element name Certificate. Lombok supplies a no-argument
 * constructor for unmarshalling, accessors, and equality based on the certificate.
 */
package nl.syrira.core.certificaterepository.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.security.cert.X509Certificate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import nl.syrira.core.certificaterepository.model.marshalling.X509CertificateAdapter;

@AllArgsConstructor
@NoArgsConstructor
@XmlRootElement(name = "CMTCertificate")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class CMTCertificate implements Serializable {

    @XmlElement(name = "Certificate")
    @XmlJavaTypeAdapter(X509CertificateAdapter.class)
    private X509Certificate certificate;

}
