package nl.syrira.core.crypto.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import nl.syrira.testsupport.TestCertificates;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A key pair with a self-signed certificate, as keystore bytes or as an initialized JavaKeystore.
 */
public record TestIdentity(KeyPair keys, X509Certificate certificate) {
    public static final String PASSWORD = "changeit";

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    public static TestIdentity of(String dn) {
        KeyPair keys = TestCertificates.keyPair();
        return new TestIdentity(keys, TestCertificates.issue(dn, keys.getPublic()).by(null, keys.getPrivate()).build());
    }

    /** The key entry "key" in a keystore of the given type ("PKCS12", "JKS" or "JCEKS"), protected by PASSWORD. */
    public byte[] store(String type) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(type);
        store.load(null, null);
        store.setKeyEntry("key", keys.getPrivate(), PASSWORD.toCharArray(), new Certificate[] {certificate});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, PASSWORD.toCharArray());
        return out.toByteArray();
    }

    public JavaKeystore keystore() throws GeneralSecurityException, IOException {
        JavaKeystore keystore = new JavaKeystore();
        keystore.init(new ByteArrayInputStream(store("PKCS12")), PASSWORD);
        return keystore;
    }
}
