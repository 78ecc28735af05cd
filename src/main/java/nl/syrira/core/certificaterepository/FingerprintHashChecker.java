package nl.syrira.core.certificaterepository;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class stores the hashed fingerprints of the certificates of the new OTIS. When attempting to apply the pending
 * changes to the OTIS the user is requested to supply a confirmation code that has to match a prefix of one of
 * the digests of the fingerprints.
 */
public class FingerprintHashChecker {
    private static final Logger LOGGER = LoggerFactory.getLogger(FingerprintHashChecker.class);

    private List<byte[]> digests;
    private String representation;

    /**
     * Accepts a number of strings, each containing a fingerprint that is to be hashed.
     * Spaces and colons in the strings are ignored.
     * <p>
     * Knowing the fingerprints the {@link #isCorrectConfirmationCode} method allows for a confirmation code
     * to be validated.
     * @param fingerprints An array of String representing the fingerprints
     */
    FingerprintHashChecker(String... fingerprints) {
        this(Arrays.asList(fingerprints));
    }

    FingerprintHashChecker(Collection<String> input) {
        this(input, "SHA-1", "SHA-256", "SHA-512", "SHA3-256", "SHA3-512");
    }

    /**
     * Uses every listed algorithm that is available and skips the rest. Construction fails only
     * when none is available, with the last NoSuchAlgorithmException as cause. Each fingerprint is
     * parsed as hex through BigInteger, so leading zero bytes vanish and a sign byte may appear.
     * For example, "00:01" feeds byte 01 and "FF" feeds bytes 00 FF. A non-hex fingerprint throws
     * NumberFormatException.
     */
    FingerprintHashChecker(Collection<String> input, String... algorithms) {
        List<MessageDigest> messageDigests = new ArrayList<>(algorithms.length);
        NoSuchAlgorithmException nsae = null;
        for (String algo : algorithms) {
            try {
                messageDigests.add(MessageDigest.getInstance(algo));
            } catch (NoSuchAlgorithmException e) {
                nsae = e;
            }
        }
        if (messageDigests.isEmpty())
            throw new RuntimeException("No suitable algorithm name", nsae);

        for (String fingerprint : input) {
            for (MessageDigest md : messageDigests)
                md.update(new BigInteger(fingerprint.replaceAll("[ :]", ""), 16).toByteArray());
        }
        StringBuffer logMessage = new StringBuffer(input.size() + " fingerprints,");
        List<byte[]> r = new ArrayList<>();
        for (MessageDigest md : messageDigests) {
            byte[] v = md.digest();
            r.add(v);
            String h = String.valueOf(Hex.encodeHex(v));
            logMessage.append(" " + md.getAlgorithm() + ": " + h);
        }
        this.digests = r;
        this.representation = logMessage.toString().trim();
        LOGGER.info(representation);
    }

    /**
     * Checks if the supplied code represents a prefix of one of the digests of the combined fingerprints.
     *
     * @param code The confirmation code to validate, in decimal or hexadecimal notation (no prefix)
     * @param minBits  The minimum amount of bits that needs to match to be deemed correct
     *
     * @return whether more than {@code minBits - 8} prefix bits of one of the digests match the code
     */
    public boolean isCorrectConfirmationCode(String code, int minBits) {
        // An empty code passes only when minBits is 0. Otherwise the code must match more than
        // minBits - 8 bits, counted in whole bytes. That means ceil(minBits / 8) bytes. With 32,
        // four bytes give 32 > 24 and pass, while three bytes give 24 and fail. A whitespace-only
        // code trims to empty after this check and scores 0.
        if (code.isEmpty())
            return minBits == 0;
        return numberOfCorrectPrefixBits(code.trim()) > (minBits - 8);
    }

    /*
     * Tries both the decimal and the hexadecimal interpretation of the code and returns the biggest number of
     * matching prefix bits found.
     */
    private int numberOfCorrectPrefixBits(String codeString) {
        return Math.max(numberOfCorrectPrefixBits(codeString, 10), numberOfCorrectPrefixBits(codeString, 16));
    }

    /**
     * Decimal goes through BigInteger, with the same byte rules as the fingerprints. For example,
     * 157313 is 0x026681, which gives bytes 02 66 81 and at most 24 bits. Hex needs an even digit
     * count. Unparseable input scores 0.
     */
    private int numberOfCorrectPrefixBits(String codeString, int radix) {
        try {
            if (radix == 10) {
                BigInteger code = new BigInteger(codeString, radix);  // f.ex decoding 157313
                return numberOfCorrectPrefixBits(code.toByteArray());
            } else if (radix == 16) {
                return numberOfCorrectPrefixBits(Hex.decodeHex(codeString.toCharArray()));
            }
        } catch (DecoderException | NumberFormatException e) {
            /* NOOP*/
        }
        return 0;
    }

    /**
     * Scores the code's full length in bits when it matches the start of any digest, or 0 when it
     * matches none.
     */
    private int numberOfCorrectPrefixBits(byte[] code) {
        int max = 0;
        try {
            for (byte[] h : digests) {
                if (compare(code, h) == 0 && code.length * 8 > max)
                    max = code.length * 8;
            }
        } catch (NumberFormatException e) {
        }
        return max;
    }

    /**
     * Compares only the common leading bytes, so 0 means one array is a prefix of the other.
     */
    int compare(byte[] a, byte[] b) {
        int l = Math.min(a.length, b.length);
        return Arrays.compare(a, 0, l, b, 0, l);
    }


    @Override
    public String toString() {
        return super.toString() + "{" + representation + "}";
    }
}
