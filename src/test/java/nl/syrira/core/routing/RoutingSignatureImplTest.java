/*
 * Checks that RoutingSignatureImpl signs routing data with a private key, and that a verifier
 * built from the matching public key accepts only that data. It also checks that a wrong signature
 * version or a missing separator is refused with an exception.
 */
package nl.syrira.core.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.Security;

import nl.syrira.testsupport.TestCertificates;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class RoutingSignatureImplTest {

    @Test
    void signatureVerifiesOnlyForTheSignedRoutingData() {
        Security.addProvider(new BouncyCastleProvider());
        KeyPair keys = TestCertificates.keyPair();
        String data = RoutingSignatureImpl.getRoutingData("idz", "f.xml", "AS1", "r", "x");
        // The fields are joined with double bars, and ASv1 is appended as the version.
        assertEquals("idz||f.xml||AS1||r||x||ASv1", data);

        String signature = new RoutingSignatureImpl(keys.getPrivate()).computeSignature(data);
        // Passing a signature with the expected version to getRoutingData gives the same data
        // string.
        assertEquals(data, RoutingSignatureImpl.getRoutingData("idz", "f.xml", "AS1", "r", "x", signature));
        RoutingSignature verifier = new RoutingSignatureImpl(keys.getPublic());
        assertTrue(verifier.verifySignature(data, signature));
        // Changing one field, AS1 to AS2, makes verification return false.
        assertFalse(verifier.verifySignature(RoutingSignatureImpl.getRoutingData("idz", "f.xml", "AS2", "r", "x"), signature));

        // A signature marked ASv2 is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> RoutingSignatureImpl.getRoutingData("idz", "f.xml", "AS1", "r", "x", "ASv2::abc"));
        // A signature without the separator makes verification throw rather than return false.
        assertThrows(RoutingSignatureException.class, () -> verifier.verifySignature(data, "no separator"));
    }
}
