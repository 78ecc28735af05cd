/*
 * Maps a CertificateAuthority XML element to a serializable bean: the scope and cn attributes fill
 * two string fields and the element's text content fills the certificate. Lombok generates
 * accessors, equality and toString.
 */
package nl.syrira.core.certificaterepository.service.unmarshalling;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlValue;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

@Data
@XmlRootElement(name = "CertificateAuthority")
@XmlAccessorType(XmlAccessType.FIELD)
public class CertificateAuthority implements Serializable {

    @Serial
    private static final long serialVersionUID = 184187833900044922L;

    @XmlAttribute(name = "scope")
    private String scope;

    @XmlAttribute(name = "cn")
    private String commonName;

    /**
     * As the value-bound field, this takes the element's text, so the class can bind only
     * attributes besides it, not child elements.
     */
    @XmlValue
    private String certificate;
}
