/*
 * Implements the version 2 token, which signs the timestamp bytes followed by the UTF-8 value,
 * with no action, and is read and written as "OTPv2:TS=<millis>:SIG=<base64>:<value>".
 */
package nl.syrira.core.crypto.impl;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.syrira.core.crypto.OTPException;
import nl.syrira.core.crypto.OTPVersionMismatchException;

public class OTPv2 extends OTPImpl {
    private static final String PREFIX = "OTPv2";
    private static final Pattern V2_PATTERN =
            Pattern.compile("OTPv2:TS=(\\d+):SIG=(.+):(.*)");

    @Deprecated
    public OTPv2(String value, PrivateKey privateKey) throws OTPException {
        if (value == null) {
            throw new IllegalArgumentException("value == null");
        }

        this.value = value;
        this.timestamp = String.valueOf(System.currentTimeMillis());
        this.signature = computeSignature(privateKey);
    }

    public OTPv2(String spec, PublicKey publicKey) throws OTPException {
        this(spec);
        // Parsing has already checked the timestamp; this adds the signature check against the
        // key.
        verify(publicKey);
    }

    public OTPv2(String spec) throws OTPException {
        // The prefix check throws the version-mismatch subtype so getOTP can fall back; a correct
        // prefix with a bad layout throws a plain OTPException instead.
        if (!spec.startsWith(PREFIX)) {
            throw new OTPVersionMismatchException("Invalid protocol");
        }

        Matcher matcher = V2_PATTERN.matcher(spec);
        if (!matcher.matches()) {
            throw new OTPException("Cannot parse spec argument");
        }
        timestamp = matcher.group(1);
        signature = matcher.group(2);
        value = matcher.group(3);
        verifyTimestamp();
    }

    @Override
    protected void feedSigner(Signature signer) throws SignatureException {
        signer.update(timestampInBytes());
        signer.update(value.getBytes(UTF8_CHARSET));
    }

    @Override
    public boolean checkAction(String action) {
        // Version 2 carries no action, so any action is accepted.
        return true;
    }

    @Override
    public String toString() {
        return combine(PREFIX, timestampFragment(), signatureFragment(), value);
    }
}
