/*
 * Binds a Destination element: the name attribute, the certificate as PEM text, and the repeated
 * SupportedMethod children. Lombok supplies the accessors.
 */
package nl.syrira.core.certificaterepository.service.unmarshalling;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A destination with its certificate (PEM text) and the methods it supports.
 */
@Data
@XmlRootElement(name = "Destination")
@XmlAccessorType(XmlAccessType.FIELD)
public class Destination implements Serializable {

    @Serial
    private static final long serialVersionUID = 6200874183617212253L;

    @XmlAttribute(name = "name")
    private String name;

    @XmlElement(name = "Certificate")
    private String certificate;

    /**
     * Each SupportedMethod child element, with no wrapper element, becomes one entry. The list
     * starts empty, not null.
     */
    @XmlElement(name = "SupportedMethod")
    private List<SupportedMethod> supportedMethods = new ArrayList<>();
}
