/*
 * Checks the security-bit rating KeyStrength gives RSA and elliptic-curve keys and its weakness
 * test on two instants one second apart. RSA 2048 rates 112 bits and is weak only from the later
 * instant; RSA 3072 and P-256 rate 128, P-384 rates 192, and RSA 1024 rates 0.
 */
package nl.syrira.core.util.securityutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.time.LocalDateTime;

import nl.syrira.testsupport.TestCertificates;

import org.junit.jupiter.api.Test;

class KeyStrengthTest {
    /**
     * One second before the next constant, so the switch to weak is pinned to an exact instant.
     */
    private static final LocalDateTime BEFORE_2031 = LocalDateTime.parse("2030-12-31T23:59:59");
    private static final LocalDateTime FROM_2031 = LocalDateTime.parse("2031-01-01T00:00:00");

    /**
     * Generates a fresh key on a named curve with the JDK's EC generator; only its public half is
     * rated.
     */
    private static PublicKey ecKey(String curve) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec(curve));
        return generator.generateKeyPair().getPublic();
    }

    @Test
    void bitsOfSecurityAndWeakness() throws Exception {
        KeyStrength rsa2048 = KeyStrength.of(TestCertificates.keyPair().getPublic());
        assertEquals(112, rsa2048.getBitsOfSecurity());
        assertFalse(rsa2048.isWeakOnOrAfter(BEFORE_2031));
        assertTrue(rsa2048.isWeakOnOrAfter(FROM_2031));
        assertEquals(128, KeyStrength.of("RSA", 3072).getBitsOfSecurity());
        assertEquals(0, KeyStrength.of("RSA", 1024).getBitsOfSecurity());

        KeyStrength p256 = KeyStrength.of(ecKey("secp256r1"));
        assertEquals(128, p256.getBitsOfSecurity());
        // A 128-bit key is still not weak at the later instant, unlike the 112-bit RSA key.
        assertFalse(p256.isWeakOnOrAfter(FROM_2031));
        assertEquals(192, KeyStrength.of(ecKey("secp384r1")).getBitsOfSecurity());
    }
}
