/*
 * Mutable holder for what a receiver needs: a trust chain, a local certificate with its private
 * key, and a recipient certificate. Setters store the given references as they are, and getters
 * return them. A trust-chain array stays shared with whoever passed it in. Every field stays null
 * until its setter is called.
 */
package nl.syrira.core.crypto;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class ReceiverSecurityConfig {

	private Certificate[] trustChain;
	private X509Certificate localCertificate;
	private PrivateKey privateKey;
	private X509Certificate recipient;

	public Certificate[] getTrustChain() {
		return trustChain;
	}

	public void setTrustChain(Certificate[] trustChain) {
		this.trustChain = trustChain;
	}

	public X509Certificate getLocalCertificate() {
		return localCertificate;
	}

	public void setLocalCertificate(X509Certificate localCertificate) {
		this.localCertificate = localCertificate;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public X509Certificate getRecipient() {
		return recipient;
	}

	public void setRecipient(X509Certificate recipient) {
		this.recipient = recipient;
	}
}
