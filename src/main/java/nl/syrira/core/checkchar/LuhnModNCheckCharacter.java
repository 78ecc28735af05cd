package nl.syrira.core.checkchar;

/**
 * Implementation of the Luhn mod N algorithm.
 * <p>
 * Example:
 * <pre>{@code
 * LuhnModNCheckCharacter luhnModNCheckCharacter = new LuhnModNCheckCharacter("0123456789ABCDEF".toCharArray());
 * char checkCharacter = luhnModNCheckCharacter.generateCheckCharacter("F1");
 * String codeWithCheckCharacter = "F1" + checkCharacter;
 * boolean isValid = luhnModNCheckCharacter.validateCheckCharacter(codeWithCheckCharacter);
 * }</pre>
 */
public class LuhnModNCheckCharacter {

    /**
     * A character's code point is its index in this array. If the array holds duplicates, lookup
     * returns the first match.
     */
    private char[] characters;

    /**
     * Create a Luhn mod N checkcharacter implementation with a character array to map to the code points
     *
     * @param characters the character array to map to and from the code points
     */
    public LuhnModNCheckCharacter(char[] characters) {
        // The array is kept by reference, so later changes to it change the mapping.
        this.characters = characters;
    }

    /**
     * Generate the check character for the given input string
     *
     * @param input the input string without the check character
     * @return the check character
     */
    public char generateCheckCharacter(String input) {
        int n = numberOfValidInputCharacters();
        int remainder = computeRemainder(input, 2);
        // Taking (n - remainder) % n maps a remainder of 0 to code point 0 instead of n. For
        // example, with n = 16 a remainder of 5 gives code point 11.
        return characterFromCodePoint((n - remainder) % n);
    }

    /**
     * Validate the check character at the end of the given input string
     *
     * @param input the complete input string with the check character
     * @return true iff the validation succeeds
     */
    public boolean validateCheckCharacter(String input) {
        return computeRemainder(input, 1) == 0;
    }

    // private -----------------------------------------------------------------

    /**
     * Compute the remainder according to the Luhn mod N algorithm
     * <t>Parameter p ('parity') is the parity of the string including the check digit.
     * The parameters must match the use of p which is used during check character generation:</t>
     * <ul>
     * <li>Generating a check character: The string does not yet contain the check character at the end, so p is 2 because we start with the rightmost character having an even index</li>
     * <li>Validating a check character: The string must include the check character at the end, so p is 1 because we start with the rightmost character with an odd index</li>
     * </ul>
     *
     * @param input   input string on which to compute the remainder
     * @param parity initial factor to start with, see the javadoc of this method
     * @return the computed remainder
     */
    private int computeRemainder(String input, int parity) {

        int sum = 0;
        int n = numberOfValidInputCharacters();
        int p = parity;

        // The loop walks from the rightmost character. An empty input yields 0, so it validates as
        // true and generates code point 0.
        for (int i = input.length() - 1; i >= 0; i--) {
            int codePoint = codePointFromCharacter(input.charAt(i));
            int approximateAddend = p * codePoint;
            p = p == 2 ? 1 : 2;
            // This adds the base-n digits of the product, which stays below 2n because p is at
            // most 2. For example, with n = 16, code point 13 doubled is 26, giving 1 + 10 = 11.
            int addend = approximateAddend / n + approximateAddend % n;
            sum += addend;
        }

        return sum % n;
    }

    private int numberOfValidInputCharacters() {
        return characters.length;
    }

    private char characterFromCodePoint(int codePoint) {
        if (codePoint < 0 || codePoint >= characters.length) {
            throw new IllegalArgumentException("Invalid codepoint: " + codePoint);
        }
        return characters[codePoint];
    }

    private int codePointFromCharacter(char character) {
        for (int i = 0; i < characters.length; i++) {
            if (characters[i] == character) {
                return i;
            }
        }
        throw new IllegalArgumentException("Invalid character: " + character);
    }
}
