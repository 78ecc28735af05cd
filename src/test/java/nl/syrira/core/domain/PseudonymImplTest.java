/*
 * Checks how PseudonymImpl reads and writes its three string forms: a bracketed label with a
 * dashed prefix, a leading hash, and a compact four-character prefix. It also covers the empty
 * second-generation factories, the PseudonymType code split and the refusal of a malformed label.
 * Each test builds values from strings and compares getters and toString output, so the expected
 * strings serve as examples of the accepted formats.
 */
package nl.syrira.core.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PseudonymImplTest {

    @Test
    void threePrefixFormsParseAndFormatBack() {
        // The label in brackets comes first, then a prefix ending in a dash. The assertions expect
        // type and customer id both to be ABC and the kind to be the segment after H.
        Pseudonym vws = new PseudonymImpl("[DRM1]ABC-H-KIND-x1y2");
        assertEquals("DRM1", vws.getDrmLabel());
        assertEquals("x1y2", vws.getValue());
        PseudonymPrefix prefix = vws.getPrefix();
        assertEquals("ABC-H-KIND-", prefix.getText());
        assertEquals("ABC", prefix.getType());
        assertEquals("KIND", prefix.getKind());
        assertEquals("ABC", prefix.getCustomerId());
        assertTrue(vws.isFirstGeneration());
        assertEquals("[DRM1]ABC-H-KIND-x1y2", vws.toString());

        // A leading hash gives no label, the hash alone as kind, and the rest as value.
        Pseudonym external = new PseudonymImpl("#ext1234");
        assertNull(external.getDrmLabel());
        assertEquals("#", external.getPrefix().getKind());
        assertEquals("ext1234", external.getValue());
        assertEquals("#ext1234", external.getString());
        // Dashes after the hash stay part of the value and round-trip unchanged.
        assertEquals("#ab-cd-ef-1", new PseudonymImpl("#ab-cd-ef-1").getString());
        // After a compact prefix, dashes in the value do not make the prefix dashed; only AB2C is
        // taken.
        assertEquals("AB2C", new PseudonymImpl("AB2Cab-cd-ef-1").getPrefix().getText());

        // The compact form splits AB2C into type AB and kind C with no customer id, and counts as
        // second generation where the dashed H form counted as first.
        Pseudonym syrira = new PseudonymImpl("[L_2]AB2Cvalue");
        assertEquals("AB", syrira.getPrefix().getType());
        assertEquals("C", syrira.getPrefix().getKind());
        assertNull(syrira.getPrefix().getCustomerId());
        assertTrue(syrira.isSecondGeneration());
        assertEquals("AB2Cvalue", syrira.stripDrmLabel().toString());
        assertEquals("[X]AB2Cvalue", syrira.withDrmLabel("X").toString());
        // The three-argument constructor takes prefix, value and label separately and must equal
        // the object parsed from the joined string.
        assertEquals(syrira, new PseudonymImpl("AB2C", "value", "L_2"));
        Pseudonym bare = syrira.stripDrmLabel();
        // Stripping a pseudonym that has no label returns the same instance.
        assertSame(bare, bare.stripDrmLabel());
    }

    @Test
    void emptySecondGenerationFactories() {
        Pseudonym vws = PseudonymImpl.emptySecondGenerationVwsPseudonym("AB", "X", 'Z');
        // An empty VWS pseudonym is written as type, P, customer and the given character joined by
        // dashes, followed by 43 dashes of padding.
        assertEquals("AB-P-X-Z" + "-".repeat(43), vws.toString());
        assertTrue(vws.isEmpty());
        assertTrue(vws.isSecondGeneration());

        Pseudonym syrira = PseudonymImpl.emptySecondGenerationSyriRaPseudonym("AB", 'C', "L");
        // The SyRiRa form instead pads the bracketed label and compact prefix with 28 spaces.
        assertEquals("[L]AB2C" + " ".repeat(28), syrira.toString());
        assertTrue(syrira.isEmpty());
        assertTrue(syrira.isSecondGeneration());
        assertFalse(new PseudonymImpl("AB2Cvalue").isEmpty());
    }

    @Test
    void typesSplitTheCodes() {
        assertEquals(PseudonymType.SHA, PseudonymType.parse("sha"));
        assertTrue(PseudonymType.SHA.accepts(PseudonymType.Constants.VWS_PSEUDONYM_CODE));
        assertFalse(PseudonymType.SYRIRA.accepts(PseudonymType.Constants.VWS_PSEUDONYM_CODE));
        assertTrue(PseudonymType.SYRIRA.accepts((short) 3));
    }

    @Test
    void malformedLabelIsRefused() {
        // A space inside the brackets makes the label malformed, so the constructor throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new PseudonymImpl("[DR M]AB2Cvalue"));
    }
}
