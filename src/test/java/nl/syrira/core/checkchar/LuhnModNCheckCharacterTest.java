/*
 * Checks Luhn mod N check-character generation and validation. One case uses a decimal alphabet
 * and the classic example, the other the hexadecimal subclass. For the hex code, each
 * single-character substitution at each position must fail validation.
 */
package nl.syrira.core.checkchar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LuhnModNCheckCharacterTest {

    @Test
    void generatesAndValidatesCheckCharacters() {
        // the classic Luhn example: 7992739871 has check digit 3
        LuhnModNCheckCharacter decimal = new LuhnModNCheckCharacter("0123456789".toCharArray());
        assertEquals('3', decimal.generateCheckCharacter("7992739871"));
        assertTrue(decimal.validateCheckCharacter("79927398713"));

        LuhnModNCheckCharacter hex = new HexadecimalLuhnCheckCharacter();
        String code = "3fa9c0e17b" + hex.generateCheckCharacter("3fa9c0e17b");
        assertTrue(hex.validateCheckCharacter(code));
        // The loop covers each position, including the check character, and each other symbol of
        // the alphabet. For an 11-character code that is 11 times (alphabet size − 1) changed
        // strings.
        for (int i = 0; i < code.length(); i++) {
            for (char c : HexadecimalLuhnCheckCharacter.CHAR_ARRAY.toCharArray()) {
                if (c != code.charAt(i)) {
                    String changed = code.substring(0, i) + c + code.substring(i + 1);
                    assertFalse(hex.validateCheckCharacter(changed), changed);
                }
            }
        }
    }
}
