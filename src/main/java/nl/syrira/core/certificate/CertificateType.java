/*
 * Selects which configured CertificateFactory CertificateSupport uses to create a certificate.
 */
package nl.syrira.core.certificate;

public enum CertificateType {
	SELFSIGNED,
	CASIGNED
}
