/*
 * Checks the SHA256 and SHA3 classes against known digests of the ASCII bytes "abc", compared as
 * lowercase hex from HexFormat.
 */
package nl.syrira.core.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.HexFormat;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class HashTest {

    @Test
    void hashesMatchKnownDigestsOfAbc() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                HexFormat.of().formatHex(new SHA256().hash(abc)));
        // The expected SHA3 value is 64 hex digits, that is 32 bytes, so the class gives a 256-bit
        // digest.
        assertEquals("3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532",
                HexFormat.of().formatHex(new SHA3().hash(abc)));
    }
}
