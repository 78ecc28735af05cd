package nl.syrira.core.certificaterepository.model.marshalling;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.time.Instant;

/**
 * Adapter class for JAXB that writes an instant as ISO-8601 text.
 */
public class InstantAdapter extends XmlAdapter<String, Instant> {

    @Override
    public Instant unmarshal(String text) {
        return text == null ? null : Instant.parse(text.trim());
    }

    @Override
    public String marshal(Instant instant) {
        return instant == null ? null : instant.toString();
    }
}
