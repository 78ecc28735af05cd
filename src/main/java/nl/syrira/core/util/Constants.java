package nl.syrira.core.util;

/**
 * Class holding application wide constants.
 * <p>
 * Constants defined here should not be defined for components only,
 * use Constants classes in the corresponding maven module instead.
 */
public class Constants {

    /**
     * Local part of word characters, dot, %, + or -; the domain starts with a word character and
     * must end in a dot and at least two word characters.
     */
    public static final String EMAIL_REGEX = "[\\w\\._%+-]+@\\w[\\w\\.-]*\\.\\w\\w+";

    private Constants() {
        throw new IllegalStateException("No instances available");
    }

}
