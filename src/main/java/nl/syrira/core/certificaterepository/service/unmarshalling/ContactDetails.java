/*
 * Binds a ContactDetails XML element holding one Certificate child and repeated
 * CertificateAuthority and Destination children, which unmarshal into the CertificateAuthority and
 * Destination beans. Both lists start empty, so a document lacking those children yields empty
 * lists rather than null.
 */
package nl.syrira.core.certificaterepository.service.unmarshalling;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Data
@XmlRootElement(name = "ContactDetails")
@XmlAccessorType(XmlAccessType.FIELD)
public class ContactDetails implements Serializable {
    @Serial
    private static final long serialVersionUID = 2144530459996074766L;

    /**
     * These four transient fields are never read from or written to XML; they keep their initial
     * values unless changed through the Lombok setters.
     */
    @XmlTransient
    private boolean online = true;

    @XmlTransient
    private int ttpID = 3101;

    @XmlTransient
    private int activationCodeBaseDate = 20140101;

    @XmlTransient
    private boolean selfSignedAccepted = true;

    @XmlElement(name = "Certificate")
    private String certificate;

    @XmlElement(name = "CertificateAuthority")
    private List<CertificateAuthority> certificateAuthority = new ArrayList<>();

    @XmlElement(name = "Destination")
    private List<Destination> destination = new ArrayList<>();
}
