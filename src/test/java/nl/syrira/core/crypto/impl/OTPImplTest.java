/*
 * Serialises OTPv3 passwords (action and value) and OTPv2 passwords (value) with toString after
 * signing them with a private key. They are parsed back through OTPImpl.getOTP, which returns the
 * class matching the string's version. Three cases are refused: verification with another public
 * key, a timestamp outside a shortened validity period, and a v3 string given to the v2
 * constructor. A time-based password is checked against the RFC 6238 SHA-1 test vector.
 */
package nl.syrira.core.crypto.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.PublicKey;

import nl.syrira.core.crypto.OTPException;
import nl.syrira.core.crypto.OTPVersionMismatchException;

import org.junit.jupiter.api.Test;

class OTPImplTest {
    private static final TestIdentity SIGNER = TestIdentity.of("CN=OTP");

    @Test
    void signedPasswordsParseBackWithValueAndAction() {
        PublicKey key = SIGNER.keys().getPublic();
        OTPImpl v3 = OTPImpl.getOTP(new OTPv3("login", "user-1", SIGNER.keys().getPrivate()).toString(), key);
        assertInstanceOf(OTPv3.class, v3);
        assertEquals("user-1", v3.getValue());
        assertTrue(v3.checkAction("login"));
        assertFalse(v3.checkAction("logout"));

        OTPImpl v2 = OTPImpl.getOTP(new OTPv2("user-2", SIGNER.keys().getPrivate()).toString(), key);
        assertInstanceOf(OTPv2.class, v2);
        assertEquals("user-2", v2.getValue());
    }

    @Test
    void badSignatureExpiryAndWrongVersionAreRefused() {
        String spec = new OTPv3("login", "user-1", SIGNER.keys().getPrivate()).toString();
        PublicKey otherKey = TestIdentity.of("CN=Other").keys().getPublic();
        assertEquals("Cannot verify signature", assertThrows(OTPException.class, () -> OTPImpl.getOTP(spec, otherKey)).getMessage());

        // Rewrites the TS field to a time 5000 ms in the past.
        String older = spec.replaceFirst("TS=\\d+", "TS=" + (System.currentTimeMillis() - 5000));
        // The validity period is static state, so it is reset in finally to keep other tests from
        // seeing the value 2.
        OTPImpl.setValidityPeriod(2);
        try {
            // The one-argument constructor is given no key, yet it still checks the timestamp.
            assertTrue(assertThrows(OTPException.class, () -> new OTPv3(older)).getMessage().startsWith("Timestamp out of range"));
        } finally {
            OTPImpl.resetValidityPeriod();
        }

        // A v3 string passed to the v2 constructor throws a version mismatch.
        assertThrows(OTPVersionMismatchException.class, () -> new OTPv2(spec, SIGNER.keys().getPublic()));
    }

    @Test
    void timeBasedPasswordMatchesRfc6238Sha1Vector() {
        // RFC 6238 appendix B: T = 59 s is time step 1, 8-digit value 94287082
        assertEquals("287082", new TimeBasedOneTimePassword("12345678901234567890", 1).getValue());
    }
}
