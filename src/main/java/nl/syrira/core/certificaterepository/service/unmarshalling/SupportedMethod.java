/*
 * Binds a SupportedMethod element: its name and supported attributes. Lombok supplies the
 * accessors.
 */
package nl.syrira.core.certificaterepository.service.unmarshalling;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * A method of delivery and whether the destination supports it.
 */
@Data
@XmlRootElement(name = "SupportedMethod")
@XmlAccessorType(XmlAccessType.FIELD)
public class SupportedMethod implements Serializable {

    @Serial
    private static final long serialVersionUID = -3380530393453564516L;

    @XmlAttribute(name = "name")
    private String name;

    /**
     * Kept as a Boolean wrapper, so an absent attribute stays null and is distinct from false.
     */
    @XmlAttribute(name = "supported")
    private Boolean supported;
}
