/*
 * Handles signed one-time tokens that carry a millisecond timestamp, a Base64 RSA/SHA-256
 * signature, an optional action and a value. Subclasses fill the four fields either by signing
 * fresh data or by parsing a colon-separated spec, and getOTP picks the subclass by trying the v3
 * format before v2. computeSignature and verify both call feedSigner, so the bytes signed and the
 * bytes checked come from the same subclass hook. verifyTimestamp compares the parsed timestamp
 * with the clock against a validity window held in one static field shared by every instance.
 */
package nl.syrira.core.crypto.impl;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.time.LocalDateTime;

import nl.syrira.core.crypto.OTP;
import nl.syrira.core.crypto.OTPException;
import nl.syrira.core.crypto.OTPVersionMismatchException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OTPImpl implements OTP {
    private static final Logger LOGGER = LoggerFactory.getLogger(OTPImpl.class);

    protected static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    protected static final String TIMESTAMP_LABEL = "TS";
    protected static final String SIGNATURE_LABEL = "SIG";
    protected static final String ACTION_LABEL = "OP";
    protected static final String FRAGMENT_SEPARATOR = ":";
    protected static final int DEFAULT_VALIDITY_PERIOD_IN_SEC = 3659;
    protected static final String ALGORITHM = "SHA256withRsa";

    /**
     * Static and mutable: setValidityPeriod changes the window for every instance until
     * resetValidityPeriod restores the default.
     */
    protected static int validityPeriodInSec = DEFAULT_VALIDITY_PERIOD_IN_SEC;

    protected String value;
    protected String timestamp;
    protected String signature;
    protected String action;

    /**
     * Tries the v3 parser first. A spec not starting with the v3 prefix raises a version mismatch
     * and falls through to v2, and a spec matching neither prefix yields null. Other OTPException
     * failures, such as a malformed spec or an expired timestamp, are not caught here and reach
     * the caller.
     */
    public static OTPImpl getOTP(String spec) {
        try {
            return new OTPv3(spec);
        } catch (OTPVersionMismatchException e) {
            try {
                return new OTPv2(spec);
            } catch (OTPVersionMismatchException e1) {
                return null;
            }
        }
    }

    /**
     * Same fallback order as the single-argument form, but each constructor also checks the
     * signature against the given key after parsing.
     */
    public static OTPImpl getOTP(String spec, PublicKey key) {
        try {
            return new OTPv3(spec, key);
        } catch (OTPVersionMismatchException e) {
            try {
                return new OTPv2(spec, key);
            } catch (OTPVersionMismatchException e1) {
                return null;
            }
        }
    }

    /**
     * Signs whatever feedSigner supplies, using the BouncyCastle provider, so the fields it reads
     * (timestamp, value and, in v3, action) must be set before this is called; the raw signature
     * is returned as Base64 text.
     */
    protected String computeSignature(PrivateKey privateKey) throws OTPException {
        try {
            Signature signer = Signature.getInstance(ALGORITHM, "BC");
            signer.initSign(privateKey);
            feedSigner(signer);
            return new String(Base64.encodeBase64(signer.sign()));

        } catch (NoSuchAlgorithmException e) {
            throw new OTPException("Unknown signer algorithm", e);
        } catch (NoSuchProviderException e) {
            throw new OTPException("BouncyCastle provider not available", e);
        } catch (InvalidKeyException e) {
            throw new OTPException("Invalid key", e);
        } catch (SignatureException e) {
            throw new OTPException("Signature not initialized properly", e);
        }
    }

    protected abstract void feedSigner(Signature signer) throws SignatureException;

    public abstract boolean checkAction(String action);

    /**
     * Encodes the decimal timestamp as 8 little-endian bytes, lowest byte first: for example "258"
     * (0x0102) gives 02 01 00 00 00 00 00 00. A non-numeric timestamp makes parseLong throw
     * NumberFormatException.
     */
    protected byte[] timestampInBytes() {
        byte[] buf = new byte[8];
        long v = Long.parseLong(timestamp);
        for (int i = 0; i < 8; i++) {
            buf[i] = (byte) (v & 0xffL);
            v >>= 8;
        }
        return buf;
    }

    protected String signatureFragment() {
        return SIGNATURE_LABEL + "=" + signature;
    }

    protected String timestampFragment() {
        return TIMESTAMP_LABEL + "=" + timestamp;
    }

    protected String actionFragment() {
        return action == null ? "" : ACTION_LABEL + "=" + action;
    }

    /**
     * Joins fragments with the separator and adds no trailing separator; no fragments gives an
     * empty string.
     */
    protected String combine(String... fragments) {
        StringBuilder result = new StringBuilder();
        if (fragments.length > 0) {
            result.append(fragments[0]);
            for (int i = 1; i < fragments.length; i++) {
                result.append(FRAGMENT_SEPARATOR).append(fragments[i]);
            }
        }

        return result.toString();
    }

    protected void verify(PublicKey publicKey) throws OTPException {
        try {
            Signature signer = Signature.getInstance(ALGORITHM, "BC");
            signer.initVerify(publicKey);
            feedSigner(signer);
            if (!signer.verify(Base64.decodeBase64(signature.getBytes(UTF8_CHARSET)))) {
                throw new OTPException("Cannot verify signature");
            }
        } catch (NoSuchAlgorithmException e) {
            throw new OTPException("Unknown signer algorithm", e);
        } catch (NoSuchProviderException e) {
            throw new OTPException("BouncyCastle provider not available", e);
        } catch (InvalidKeyException e) {
            throw new OTPException("Invalid key", e);
        } catch (SignatureException e) {
            throw new OTPException("Signature not initialized properly", e);
        }
    }

    protected void verifyTimestamp() throws OTPException {
        // Takes the absolute difference in whole seconds, so future timestamps are judged like
        // past ones. Integer division truncates, so 3659.9 s counts as 3659 and passes with the
        // default window.
        long timeDiff = Math.abs(System.currentTimeMillis() - Long.parseLong(timestamp)) / 1000L;
        if (timeDiff > validityPeriodInSec) {
            throw new OTPException(String.format("Timestamp out of range: %s. Received on: %s, %s seconds difference",
                    timestamp, LocalDateTime.now(), timeDiff));
        } else {
            // Warns in the last 10 seconds of the window: with the default of 3659, a difference
            // of 3650 to 3659 seconds logs a warning but still passes.
            if (timeDiff > (validityPeriodInSec - 10)) {
                LOGGER.warn("Time difference with DRM client becoming significant {} delta: {}", timestamp, timeDiff);
            }
        }
    }

    /**
     * Get the value inside this OTP object
     *
     * @return Value inside the OTP
     */
    @Override
    public String getValue() {
        return value;
    }

    /**
     * Set the data validity period (in seconds)
     */
    public static void setValidityPeriod(int validityPeriodInSec) {
        OTPImpl.validityPeriodInSec = validityPeriodInSec;
    }

    /**
     * Reset the data validity period to its default value
     */
    public static void resetValidityPeriod() {
        OTPImpl.validityPeriodInSec = DEFAULT_VALIDITY_PERIOD_IN_SEC;
    }
}
