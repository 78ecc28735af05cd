package nl.syrira.core.crypto.impl;

import java.io.InputStream;
import java.security.cert.X509Certificate;

/**
 * A stream of secured content that knows who signed it.
 */
public abstract class SignedSecuredInputStream extends InputStream {

	/**
	 * @return the certificate of the signer, or null when the signature does not verify
	 */
	public abstract X509Certificate findSigner();
}
