/*
 * Holds one destination name and its list of supported methods as a JAXB-bound pair, so that one
 * map entry can be written as XML elements. Field access means JAXB reads and writes name and list
 * directly, and JAXB uses the no-argument constructor when reading.
 */
package nl.syrira.core.certificaterepository.model.marshalling;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;

import nl.syrira.core.certificaterepository.service.unmarshalling.SupportedMethod;

/**
 * Represents a data object to support marshalling of the supported methods of a destination.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DestinationWithSupportedMethods {
    @XmlElement
    private String name;
    @XmlElement
    private ArrayList<SupportedMethod> list = new ArrayList<>();

    public DestinationWithSupportedMethods() {
    }

    /**
     * Copies the entries of value into the list this object already owns, so later changes to the
     * caller's list are not seen here; a null value makes addAll throw NullPointerException.
     */
    public DestinationWithSupportedMethods(String key, ArrayList<SupportedMethod> value) {
        name = key;
        list.addAll(value);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the live list rather than a copy, so a caller that changes it changes this object.
     */
    public ArrayList<SupportedMethod> getList() {
        return list;
    }

    public void setList(ArrayList<SupportedMethod> list) {
        this.list = list;
    }
}
