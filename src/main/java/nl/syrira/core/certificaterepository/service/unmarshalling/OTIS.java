/*
 * Root binding for an XML document whose root element is CMT, carrying a version number, algorithm
 * name, salt string and nested ContactDetails, so unmarshalling one such document fills this whole
 * object graph at once.
 */
package nl.syrira.core.certificaterepository.service.unmarshalling;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

@Data
@XmlRootElement(name = "CMT")
@XmlAccessorType(XmlAccessType.FIELD)
public class OTIS implements Serializable {

    @Serial
    private static final long serialVersionUID = 62912831019758814L;

    /**
     * A missing Version element leaves this primitive at 0.
     */
    @XmlElement(name = "Version")
    private int version;

    @XmlElement(name = "Algorithm")
    private String algorithm;

    @XmlElement(name = "Salt")
    private String salt;

    @XmlElement(name = "ContactDetails")
    private ContactDetails contactDetails;
}
