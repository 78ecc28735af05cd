/*
 * Checks that Base64URLSafeIdzFactory gives 27-character URL-safe ids: a new random id each time
 * when made from text alone, and a repeatable one when derived from an existing id plus content.
 */
package nl.syrira.core.idz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class Base64URLSafeIdzFactoryTest {

    @Test
    void idzFromTextIsRandomAndFromIdzAndContentIsDeterministic() {
        Security.addProvider(new BouncyCastleProvider());
        IdzFactory factory = new Base64URLSafeIdzFactory();
        String idz = factory.of("text");
        // The pattern allows letters, digits, underscore and dash, but no dash as the first
        // character.
        assertTrue(idz.matches("[A-Za-z0-9_][A-Za-z0-9_-]{26}"), idz);
        assertNotEquals(idz, factory.of("text"));

        String derived = factory.of(idz, "content");
        assertTrue(derived.matches("[A-Za-z0-9_][A-Za-z0-9_-]{26}"), derived);
        assertEquals(derived, factory.of(idz, "content"));
        assertNotEquals(derived, factory.of(idz, "other content"));
    }
}
