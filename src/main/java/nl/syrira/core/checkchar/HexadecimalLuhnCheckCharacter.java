/*
 * Luhn mod 16 check characters over lowercase hex digits; uppercase input throws
 * IllegalArgumentException.
 */
package nl.syrira.core.checkchar;

public class HexadecimalLuhnCheckCharacter extends LuhnModNCheckCharacter {

    public static final String CHAR_ARRAY = "0123456789abcdef";

    public HexadecimalLuhnCheckCharacter() {
        super(CHAR_ARRAY.toCharArray());
    }
}
