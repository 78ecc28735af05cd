/*
 * Configures an XStream through XStreamFactoryBean with aliases, a pseudonym converter and an
 * implicit pseudonym list. It then streams two persons through XStreamMarshaller and reads them
 * back. The XML assertions fix the written shape: a pseudonomizedPersons root, and each pseudonym
 * as an element with a name attribute, an optional label attribute and the value as text. Reading
 * must give back the same persons in order and then report no more.
 */
package nl.syrira.core.marshalling.xstream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConverterMatcher;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.syrira.core.domain.PersonImpl;
import nl.syrira.core.domain.PseudonymImpl;

import org.junit.jupiter.api.Test;

class XStreamMarshallerTest {

    @Test
    void writesPersonsUnderRootElementAndReadsThemBack() throws Exception {
        XStreamFactoryBean factory = new XStreamFactoryBean();
        // The alias map gives a Class for person and a class name string for pseudonym.
        factory.setAliases(Map.of("person", PersonImpl.class, "pseudonym", PseudonymImpl.class.getName()));
        factory.setConvertors(new ConverterMatcher[] { new PseudonymConvertor() });
        // The implicit collection drops a wrapping pseudonyms element, so each pseudonym sits
        // directly under person.
        factory.setImplicitCollections(Map.of(PersonImpl.class, "pseudonyms"));
        XStreamMarshaller marshaller = new XStreamMarshaller();
        marshaller.setXStream((XStream) factory.getObject());
        marshaller.setDriver(new StaxDriver());

        PersonImpl first = new PersonImpl("ref-1");
        first.addPseudonym(new PseudonymImpl("[DRM1]ABC-PD-KIND-x1y2"));
        first.addPseudonym(new PseudonymImpl("AB2Cvalue"));
        PersonImpl second = new PersonImpl("ref-2");
        second.addPseudonym(new PseudonymImpl("#ext1234"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The XML is read only after the output is closed; the endsWith check on the closing root
        // tag depends on that.
        try (ObjectOutput output = marshaller.createOutput(out)) {
            output.writeObject(first);
            output.writeObject(second);
        }
        String xml = out.toString();
        // A pseudonym without a label gets no label attribute, and referenceId follows the
        // pseudonyms.
        assertTrue(xml.contains("<pseudonomizedPersons><person><pseudonym name=\"ABC-PD-KIND-\" label=\"DRM1\">x1y2</pseudonym>"
                + "<pseudonym name=\"AB2C\">value</pseudonym><referenceId>ref-1</referenceId></person>"), xml);
        assertTrue(xml.endsWith("</pseudonomizedPersons>"), xml);

        Iterator<?> read = marshaller.createIterator(new ByteArrayInputStream(out.toByteArray()));
        for (PersonImpl expected : List.of(first, second)) {
            PersonImpl actual = (PersonImpl) read.next();
            assertEquals(expected.getReferenceId(), actual.getReferenceId());
            assertEquals(expected.getPseudonyms(), actual.getPseudonyms());
        }
        // After the two written persons, the iterator is exhausted.
        assertFalse(read.hasNext());
    }
}
