package nl.syrira.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Splits pseudonyms into prefix and value, and checks prefixes of three forms: VWS, external '#'
 * and the 4-char SyriRa prefix.
 */
public class PseudonymPrefixUtil {
    
    private static final int SYRIRA_PREFIX_LENGTH = 4;
    
    
    // Allow 64 chars for Afnemer, 16 for the Pseudonym Domain and for Pseudonym Type.
    private static final String VWS_PREFIX_REGEX = "(\\p{Alpha}{1,64})-(\\p{Alpha}{1,16})-(\\p{Alpha}{1,16})-";
    /**
     * \p{Alpha} matches ASCII letters only, and a VWS prefix must end with '-'.
     */
    private static final Pattern VWS_PREFIX_PATTERN = Pattern.compile(VWS_PREFIX_REGEX);

    private static final Pattern VWS_PATTERN = Pattern.compile("((\\p{Alpha}{1,64})-(\\p{Alpha}{1,16})-(\\p{Alpha}{1,16})-)(.*)");
    
    private static final String PREFIX_EXTERNAL_PSEUDONYM = "#";
    
    /**
     * Prefix and rest of pseudonym in separate group. 
     * SyriRa prefix is 4 chars: <4 char prefix> + <pseudonym value> = pseudonym<br>
     * Or<br> 
     * VWS prefix: <AFNEMER>-<PD>-<PDKIND>- + <pseudonym value> = pseudonym
     * Or<br> 
     * Externally generated pseudonym: prefix = #, rest is externally generated pseudonym
     */
    public static Pair<String, String> extractParts(String pseudonym) {
        // lookingAt() anchors the prefix at the start. Group 1 is the whole prefix with its trailing
        // dash, and group 5 is the rest, which may be empty. Example: "ABC-PD-KIND-x1" gives
        // ("ABC-PD-KIND-", "x1").
        Matcher m = VWS_PATTERN.matcher(pseudonym);
        // The VWS form is tried first, so a match here wins over the '#' and fixed-length forms.
        if (m.lookingAt()) {
            return new ImmutablePair<String, String>(m.group(1), m.group(5));
        } else {
            // A '#' start marks an external pseudonym. Anything else is split at 4 chars, and
            // shorter input throws StringIndexOutOfBoundsException.
            if (pseudonym.startsWith(PREFIX_EXTERNAL_PSEUDONYM)) {
                return new ImmutablePair<String, String>(PREFIX_EXTERNAL_PSEUDONYM, pseudonym.substring(1));
            } else {
                // return first 4 chars as 'prefix' and rest as pseudonym
                return new ImmutablePair<String, String>
                    (pseudonym.substring(0, SYRIRA_PREFIX_LENGTH),
                     pseudonym.substring(SYRIRA_PREFIX_LENGTH)
                    );
            }
        }
    }
    
    public static boolean isVwsPseudonymPrefix(String pseudonymPrefix) {
        // matches() requires the whole string to be the prefix, trailing '-' included.
        return VWS_PREFIX_PATTERN.matcher(pseudonymPrefix).matches();
    }
    
    public static String[] extractVwsPrefixParts(String pseudonymPrefix) {
        // Unlike isVwsPseudonymPrefix, find() also accepts a prefix embedded in a longer string.
        Matcher m = VWS_PREFIX_PATTERN.matcher(pseudonymPrefix);
        if (m.find()) {
            return new String[] {m.group(1), m.group(2), m.group(3)};
        }
        throw new IllegalArgumentException("No VWS prefix: " + pseudonymPrefix);
    }
    
    /**
     * Returns nothing; an invalid prefix is reported by an exception.
     */
    public static void isValid(String prefix) {
        if (prefix == null) {
            throw new NullPointerException();
        }
        if (isVwsPseudonymPrefix(prefix)) { // vws-style prefix
            // After a full match, split drops the trailing empty string, so exactly three
            // non-empty parts remain.
            String[] prefixSplit = prefix.split("-");
            validateVWS(prefixSplit[0], prefixSplit[1], prefixSplit[2]);
        } else if (isExternalPseudonymPrefix(prefix)) {
            // external pseudonym prefix, nothing to validate
        } else {
            validateSyriRa(prefix);
        }
    }
    
    /**
     * 
     * @param prefix Prefix should be '#' for external pseudonym.
     */
    public static boolean isExternalPseudonymPrefix(String prefix) {
        // Only the exact string "#" counts; null throws NullPointerException.
        return prefix.equals(PREFIX_EXTERNAL_PSEUDONYM);
    }
    
    private static void validateVWS(String afnemer, String pdType, String pdKind) {
        int max = 64;
        validateVWSPrefixParameter(afnemer, max);
        
        max = 16;
        validateVWSPrefixParameter(pdType, max);
        validateVWSPrefixParameter(pdKind, max);
    }

    /**
     * @param max maximum allowed length of the parameter
     */
    private static void validateVWSPrefixParameter(String prefixParameter, int max) {
        // StringUtils.isAlpha is false for an empty string and accepts any Unicode letter, not
        // just ASCII.
        if (!StringUtils.isAlpha(prefixParameter)) {
            throw new IllegalArgumentException(String.format("[%s] in the prefix is not alphabetic", prefixParameter));
        }
        if (StringUtils.isEmpty(prefixParameter)) {
            throw new IllegalArgumentException("prefixParameter is empty");
        }
        // A length equal to max is allowed: 64 for afnemer, 16 for the other two.
        if (prefixParameter.length() > max) {
            throw new IllegalArgumentException(String.format("[%s] in the prefix should shorter than [%s] characters",prefixParameter, max + 1));
        }
    }

    private static void validateSyriRa(String prefix) {
        // prefix (is pseudonymvalue)
        if (prefix.length() != SYRIRA_PREFIX_LENGTH) {
            throw new IllegalArgumentException("name '" + prefix + "' should be " + SYRIRA_PREFIX_LENGTH + " chars long.");
        }
        
        for (int k = 0; k < prefix.length(); ++k) {
            char c = prefix.charAt(k);
            // Character.isLetterOrDigit accepts Unicode letters and digits, not only ASCII.
            if ( ! Character.isLetterOrDigit(c)) {
                throw new IllegalArgumentException("prefix '" + prefix + "' is not alphanumeric");
            }
        }
    }
}
