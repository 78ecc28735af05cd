/*
 * Wraps a map from destination to methods as a flat list of name/methods pairs, so JAXB can write
 * it as repeated elements and read it back. The map constructor builds one pair per entry, while
 * the no-argument constructor leaves the final list empty for JAXB to fill through the field.
 */
package nl.syrira.core.certificaterepository.model.marshalling;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.TreeMap;

import nl.syrira.core.certificaterepository.service.unmarshalling.SupportedMethod;

/**
 * Represents a data object to support marshalling and unmarshalling of the supported methods per destination.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ListOfDestinationWithSupportedMethods {
    @XmlElement
    private final ArrayList<DestinationWithSupportedMethods> list = new ArrayList<>();

    public ListOfDestinationWithSupportedMethods() {
    }

    /**
     * Entries come out of the TreeMap in ascending key order, so the XML lists destinations sorted
     * by name; for example, keys "b" and "a" give the pair for "a" first, then "b".
     */
    public ListOfDestinationWithSupportedMethods(TreeMap<String, ArrayList<SupportedMethod>> map) {
        list.addAll(map.entrySet().stream().map(e -> new DestinationWithSupportedMethods(e.getKey(), e.getValue())).toList());
    }

    public ArrayList<DestinationWithSupportedMethods> getList() {
        return list;
    }
}
