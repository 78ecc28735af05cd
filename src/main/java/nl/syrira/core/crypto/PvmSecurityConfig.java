/*
 * Supplies the signing keystore, the client, Cmt and per-destination certificates, and the
 * signature and encryption algorithm names, which match the string parameters of
 * CmsSecuredOutputStream.
 */
package nl.syrira.core.crypto;

import java.security.cert.X509Certificate;

public interface PvmSecurityConfig {

	Keystore getSigningKeystore();

	X509Certificate getClientCertificate();

	X509Certificate getCmtCertificate();

	X509Certificate getDestinationCertificate(String destinationName);

	String getSignatureAlgorithm();

	String getEncryptionAlgorithm();
}
