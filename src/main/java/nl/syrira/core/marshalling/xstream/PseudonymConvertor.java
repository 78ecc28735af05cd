/*
 * XStream converter that writes a Pseudonym as an element whose text is its value, with the prefix
 * text in a "name" attribute and an optional "label" attribute. Reading reverses this: it collects
 * both attributes and the text, checks that the requested type is a Pseudonym, and builds that
 * type reflectively through its public constructor that takes three Strings.
 */
package nl.syrira.core.marshalling.xstream;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.lang.reflect.Constructor;

import nl.syrira.core.domain.Pseudonym;

@SuppressWarnings({"unchecked"})
public class PseudonymConvertor implements Converter {

    private static final String NAME = "name";
    private static final String DRMLABEL = "label";

    public void marshal(final Object object, final HierarchicalStreamWriter writer, final MarshallingContext context) {
        final Pseudonym pseudonym = (Pseudonym) object;
        writer.addAttribute(NAME, pseudonym.getPrefix().getText());
        // When the label is null the attribute is left out, so unmarshal reads null and passes it
        // as the third constructor argument.
        if (pseudonym.getDrmLabel() != null) {
            writer.addAttribute(DRMLABEL, pseudonym.getDrmLabel());
        }
        writer.setValue(pseudonym.getValue());
    }

    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {

        String pseudonymPrefix = reader.getAttribute(NAME);
        String drmlabel = reader.getAttribute(DRMLABEL);
        String pseudonymValue = reader.getValue();
        
        final Class type = context.getRequiredType();
        ensurePseudonymType(type);

        // The order prefix, value, label must match the target constructor's parameters; all three
        // are Strings, so type checks would not catch a swapped order.
        return create(type, new Object[] { pseudonymPrefix, pseudonymValue, drmlabel});

    }

    private void ensurePseudonymType(final Class type) {
        if (!canConvert(type)) {
            throw new ConversionException("Type " + type + " not of required type: " + Pseudonym.class);
        }
    }


    private Object create(final Class type, final Object[] params) {
        try {
            return getConstructor(type).newInstance(params);
        } catch (Exception e) {
            throw new ConversionException("Unable to construct pseudonym for type: " + type + ".", e);
        }
    }

    private Constructor getConstructor(final Class type) throws NoSuchMethodException {
        return type.getConstructor(String.class, String.class, String.class);
    }

    public boolean canConvert(final Class clazz) {
        return (Pseudonym.class).isAssignableFrom(clazz);
    }
}
