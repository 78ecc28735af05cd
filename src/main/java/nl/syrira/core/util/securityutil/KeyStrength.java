package nl.syrira.core.util.securityutil;

import java.security.PublicKey;
import java.time.LocalDateTime;

/**
 * Determines strength of a cryptographic key,
 * regarding a specified date when it should comply to
 * security policy with (at least) 128 of symmetric bits.
 *
 * Asymmetric key sizes are mapped to comparable symmetric bits of security.
 */
public class KeyStrength {

    /**
     * Indicates date when on or after which 128 bits of security is required.
     * So keys in the range 112 <= symmetric.bits < 128 before this date
     * become weak on or after this date.
     */
    private static final LocalDateTime STRENGTH_128_REQUIRED_AFTER_DATE = LocalDateTime.parse("2031-01-01T00:00:00");

    /**
     * {@link KeyStrength#of(String, int)} and {@link KeyStrength#of(PublicKey)} build an instance.
     * Get information by {@link #getBitsOfSecurity()} or {@link KeyStrength#isWeakOnOrAfter(LocalDateTime)}.
     */
    KeyStrength(String algorithm, int keySize) {
        // Algorithm names are compared ignoring case. "EC" and "ECC" share the EC table; any other
        // algorithm gets 0 bits.
        if ("rsa".equalsIgnoreCase(algorithm)) {
            securityBits = evaluate(rsaSize, keySize);
        } else if ("ecc".equalsIgnoreCase(algorithm) || "ec".equalsIgnoreCase(algorithm)) {
            securityBits = evaluate(eccSize, keySize);
        } else {
            securityBits = 0;
        }
    }

    /**
     * Walks the ascending thresholds while the key size reaches them and returns the strength of
     * the last one reached. RSA examples: 3072 gives 128, 4096 gives 128, 2047 gives 0. EC
     * example: 256 gives 128.
     */
    private int evaluate(int[] minSize, int keySize) {
        int index = 0;
        int strength = minSize[index] <= keySize ? strengthBits[index] : 0;
        // The bounds test comes first, so minSize is never read past the end.
        while (index < strengthBits.length && minSize[index] <= keySize) {
            strength = strengthBits[index++];
        }
        return strength;
    }

    /*
    Minimum key sizes and the comparable symmetric bits of security.
     */
    private static final int[] eccSize = {224, 256, 384, 512};
    /**
     * These arrays are parallel by index and must stay in ascending order for evaluate to work.
     */
    private static final int[] rsaSize = {2048, 3072, 7680, 15360};
    private static final int[] strengthBits = {112, 128, 192, 256};
    private final int securityBits;

    /**
     * @return count of symmetric bits which offer the same (security) effect.
     */
    public int getBitsOfSecurity() {
        return securityBits;
    }

    /**
     * @return true if the key offers less than the required bits of security at the given moment of use.
     */
    public boolean isWeakOnOrAfter(LocalDateTime timeOfUse) {

        // 112 bits are required before the cut-over date and 128 on or after it. A key with 0 bits
        // is therefore always weak.
        int bitsRequired = 112;
        if (!timeOfUse.isBefore(STRENGTH_128_REQUIRED_AFTER_DATE)) {
            bitsRequired = 128;
        }

        return getBitsOfSecurity() < bitsRequired;
    }

    /**
     * Builds an instance with given algorithm and bit length.
     * The bits of security are the strength belonging to the largest
     * minimum key size that the key size reaches; 0 if none is reached
     * or the algorithm is unknown.
     *
     * @param algorithm key type
     * @param keySize alleged size of key
     * @return instance offering both KeyStrength information and comparison methods
     *
     * @see #isWeakOnOrAfter(LocalDateTime)
     */
    public static KeyStrength of(String algorithm, int keySize) {
        return new KeyStrength(algorithm, keySize);
    }

    /**
     * Builds an instance from the algorithm and bit length of the public key.
     *
     * @param publicKey
     *
     * @see #of(String, int)
     */
    public static KeyStrength of(PublicKey publicKey) {
        // An unrecognised key type has bit length 0 and so gets 0 bits of security.
        return of(publicKey.getAlgorithm(), CertificateUtil.getBitLength(publicKey));
    }

    /**
     * @return weak status of key on or after given moment of use.
     */
    public static boolean weakOnOrAfter(String algorithm, int keySize, LocalDateTime timeOfUse) {
        return new KeyStrength(algorithm, keySize).isWeakOnOrAfter(timeOfUse);
    }

}
