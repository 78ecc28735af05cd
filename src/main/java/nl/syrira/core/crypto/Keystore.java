/*
 * Signing identity loaded by init from a stream and password, with success reported as a boolean.
 * The CMS streams read its private key, certificate and trust chain.
 */
package nl.syrira.core.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;

public interface Keystore {

	boolean init(InputStream keystoreStream, String passwordKeystore) throws IOException;

	PrivateKey getPrivateKey();

	Certificate getCertificate();

	Certificate[] getTrustChain();

	boolean isInitialized();

}
