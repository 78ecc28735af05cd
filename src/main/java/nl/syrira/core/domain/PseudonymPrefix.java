/*
 * Immutable wrapper around prefix text that derives type, generation, kind and customer id from
 * it. VWS prefixes, as recognised by PseudonymPrefixUtil, are split into parts, while other
 * prefixes are read at fixed character positions.
 */
package nl.syrira.core.domain;

import nl.syrira.core.util.PseudonymPrefixUtil;

import org.apache.commons.lang3.StringUtils;

public class PseudonymPrefix {
    private final static int TYPE_LENGTH = 2;
    private static final int IDX_GENERATION_IDENTIFIER = 2;

    private final String text;

    public PseudonymPrefix(String text) {
        PseudonymPrefixUtil.isValid(text);
        this.text = text;
    }

    public String getType() {
        if (PseudonymPrefixUtil.isVwsPseudonymPrefix(text)) {
            return PseudonymPrefixUtil.extractVwsPrefixParts(text)[0];
        }
        // A non-VWS type is the first two characters, or the whole text if it is shorter.
        return StringUtils.left(text, TYPE_LENGTH);
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public boolean equals(Object thatObj) {
        if (this == thatObj) {
            return true;
        }
        if (!(thatObj instanceof PseudonymPrefix)) {
            return false;
        }
        PseudonymPrefix that = (PseudonymPrefix) thatObj;
        // Equality and hash depend only on the text, so two prefixes with the same text are
        // interchangeable as map keys and in PseudonymImpl.equals.
        return that.text.equals(this.text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    /**
     * If the prefix is a valid pseudonym prefix, the generation of the prefix
     * will be returned.
     *
     * @return generation of the pseudonym prefix
     */
    public int getGeneration() {
        if (PseudonymPrefixUtil.isVwsPseudonymPrefix(text)) {
            final String[] components = PseudonymPrefixUtil.extractVwsPrefixParts(text);
            // A second VWS part of "H" marks generation 1, and any other value counts as 2.
            return components[1].equals("H") ? 1 : 2;
        }

        // Reads the single digit at index 2, so "AB2C" gives 2; shorter text or a non-digit there
        // throws.
        return Integer.valueOf(text.substring(IDX_GENERATION_IDENTIFIER, IDX_GENERATION_IDENTIFIER + 1));
    }

    public String getKind() {
        if (PseudonymPrefixUtil.isVwsPseudonymPrefix(text)) {
            return PseudonymPrefixUtil.extractVwsPrefixParts(text)[2];
        }

        if (PseudonymPrefixUtil.isExternalPseudonymPrefix(text)) {
            return text;
        }

        // Kind is the character at index 3, so "AB2C" gives "C".
        return text.substring(3, 4);
    }

    public String getCustomerId() {
        if (PseudonymPrefixUtil.isVwsPseudonymPrefix(text)) {
            return PseudonymPrefixUtil.extractVwsPrefixParts(text)[0];
        }

        // Non-VWS prefixes carry no customer id.
        return null;
    }
}
