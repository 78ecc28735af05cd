/*
 * Binds one destination's name and X.509 certificate to a DestinationCertificate XML element.
 * Lombok supplies accessors, equals and hashCode, and a two-argument constructor taking name, then
 * certificate.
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

/**
 * The certificate of one destination, under the destination's (possibly hashed) name.
 */
@AllArgsConstructor
@NoArgsConstructor
@XmlRootElement(name = "DestinationCertificate")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class DestinationCertificate implements Serializable {
    private static final long serialVersionUID = 5146735254432431217L;

    @XmlElement(name = "Name")
    private String name;

    /**
     * JAXB cannot bind X509Certificate itself, so X509CertificateAdapter converts it to and from
     * the element text.
     */
    @XmlElement(name = "Certificate")
    @XmlJavaTypeAdapter(X509CertificateAdapter.class)
    private X509Certificate certificate;
}
