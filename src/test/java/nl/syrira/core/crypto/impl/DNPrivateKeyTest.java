/*
 * Wraps the RSA CRT parameters of a generated key in DNPrivateKey and checks that it signs data
 * the original public key verifies. It then stores the key in a PKCS12 keystore, writes and
 * reloads that keystore, and checks the reloaded key still produces signatures that verify.
 */
package nl.syrira.core.crypto.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;

import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.junit.jupiter.api.Test;

class DNPrivateKeyTest {

    @Test
    void signsAndIsStoredInPkcs12Keystore() throws Exception {
        TestIdentity identity = TestIdentity.of("CN=DN");
        // PrivateKeyFactory parses the PKCS#8 encoding into BouncyCastle parameters. The cast
        // holds only for an RSA key in CRT form.
        DNPrivateKey key = new DNPrivateKey((RSAPrivateCrtKeyParameters) PrivateKeyFactory.createKey(identity.keys().getPrivate().getEncoded()));
        assertTrue(verifies(identity, key));

        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null input creates an empty keystore, which must happen before any entry is
        // set.
        store.load(null, null);
        store.setKeyEntry("dn", key, TestIdentity.PASSWORD.toCharArray(), new Certificate[] {identity.certificate()});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing and reloading checks that DNPrivateKey survives a PKCS12 round trip, not only
        // use in memory.
        store.store(bytes, TestIdentity.PASSWORD.toCharArray());
        KeyStore loaded = KeyStore.getInstance("PKCS12");
        loaded.load(new ByteArrayInputStream(bytes.toByteArray()), TestIdentity.PASSWORD.toCharArray());
        assertTrue(verifies(identity, (PrivateKey) loaded.getKey("dn", TestIdentity.PASSWORD.toCharArray())));
    }

    /**
     * Signs with the given key and verifies with the identity's public key. The result is true
     * only if the key belongs to that pair.
     */
    private static boolean verifies(TestIdentity identity, PrivateKey key) throws Exception {
        byte[] data = "data".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(data);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(identity.keys().getPublic());
        verifier.update(data);
        return verifier.verify(signer.sign());
    }
}
