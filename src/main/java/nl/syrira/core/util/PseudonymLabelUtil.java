package nl.syrira.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PseudonymLabelUtil is a utility class that can be used to combine or extract an pseudonym optionally with a oin tag.
 * <br/>
 * Example:
 * <ul>
 * <li>With tag: [DRM1]xxyyzz</li>
 * <li>Without tag: xxyyzz</li>
 * </ul>
 */
public class PseudonymLabelUtil {
    /**
     * Optional bracketed tag of letters, digits or underscore, then at least one character:
     * "[DRM1]xxyyzz" gives "DRM1" and "xxyyzz". Without a tag, group 2 and so position 0 is null.
     */
    private static final String DRMLABEL_FORMAT = "(\\[([a-zA-Z_0-9]+)\\])?(.+)";

    private static final Pattern DRMLABEL_PATTERN = Pattern.compile(DRMLABEL_FORMAT);

    /**
     * Extracts the parts from a pseudonym. Position 0 of the returned array is the OIN, position 1 is the actual
     * pseudonym.
     *
     * @param pseudonym pseudonym with optional, oin prefix separated by "[" and "]".
     * @return Array with length 2. Position 0 is the optional OIN. Position 1 is the pseudonym.
     */
    public static String[] extractParts(String pseudonym) {
        Matcher matcher = DRMLABEL_PATTERN.matcher(pseudonym);
        if (matcher.matches()) {
            return new String[]{matcher.group(2), matcher.group(3)};
        } else {
            // Reached only for an empty string or one containing a line break, since "." matches
            // any other character.
            throw new IllegalArgumentException("did not understand format of pseudonym " + pseudonym);
        }
    }

}
