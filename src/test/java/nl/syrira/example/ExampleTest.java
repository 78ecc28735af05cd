/*
 * Runs Example.run with the BouncyCastle provider added and checks the round trip: the text comes
 * back unchanged and the signer's subject holds the CN set as the practice name.
 */
package nl.syrira.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class ExampleTest {

    @Test
    void encryptSignDecryptVerifyGivesTextAndSigner() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        String[] result = Example.run("Hello, secured world");
        assertEquals("Hello, secured world", result[0]);
        assertNotNull(result[1]);
        assertTrue(result[1].contains("CN=Example Practice"), result[1]);
    }
}
