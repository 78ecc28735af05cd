package nl.syrira.core.certificate;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import nl.syrira.core.util.securityutil.CertificateUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class with certificate information and helper methods
 */
public class CertificateInfo {
	private static final Logger LOGGER = LoggerFactory.getLogger(CertificateInfo.class);

	private static final String DEFAULT_DATE_FORMAT = "dd-MM-yyyy HH:mm";
	protected X509Certificate certificate;

	public static CertificateInfo of(X509Certificate certificate){
		return new CertificateInfo(certificate);
	}

	public CertificateInfo(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public String getSubjectDN() {
		// Accessors return null, or 0 for numeric values, when no certificate is held.
		if (certificate != null && certificate.getSubjectX500Principal() != null) {
			return certificate.getSubjectX500Principal().toString();
		}
		return null;
	}
	public String getSubjectCN() {
		if (certificate != null && certificate.getSubjectX500Principal() != null) {
			return getLdapValue(certificate.getSubjectX500Principal().toString(), "CN");
		}
		return null;
	}

	public String getIssuerDN() {
		if (certificate != null && certificate.getIssuerX500Principal() != null) {
			return certificate.getIssuerX500Principal().toString();
		}
		return null;
	}

	public String getIssuerCN() {
		if (certificate != null && certificate.getIssuerX500Principal() != null) {
			return getLdapValue(certificate.getIssuerX500Principal().toString(), "CN");
		}
		return null;
	}

	/**
	 * Get the Date from the certificate and print it using the default format.
	 *
	 * @return the certificate expiration date and time.
	 */
	public String getNotValidAfter() {
		return getNotValidAfter(DEFAULT_DATE_FORMAT);
	}

	/**
	 * Get the Date from the certificate and print it using the supplied format.
	 *
	 * @return the certificate expiration date and time.
	 */
	public String getNotValidAfter(String dateFormat) {
		if (certificate != null && certificate.getNotAfter() != null) {
			// Uses the host's time zone, so the same certificate can print differently on
			// different machines.
			return formatDate(certificate.getNotAfter(), dateFormat, ZoneId.systemDefault());
		}
		return null;
	}

	/**
	 * Get the Date from the certificate and print it using the default format.
	 *
	 * @return the certificate start date and time.
	 */
	public String getNotValidBefore() {
		return getNotValidBefore(DEFAULT_DATE_FORMAT);
	}

	/**
	 * Get the Date from the certificate and print it using the supplied format.
	 *
	 * @return the certificate start date and time.
	 */
	public String getNotValidBefore(String dateFormat) {
		if (certificate != null && certificate.getNotBefore() != null) {
			return formatDate(certificate.getNotBefore(), dateFormat, ZoneId.systemDefault());
		}
		return null;
	}

	/**
	 * Get the values from the first occurrence of the supplied type in the LDAP string
	 *
	 * @param ldapName
	 * @param type
	 * @return the first value found for the supplied type
	 */
	protected String getLdapValue(String ldapName, String type) {
		try {
			LdapName ldap = new LdapName(ldapName);
			for (Rdn rdn : ldap.getRdns()) {
				// LdapName.getRdns lists RDNs from right to left, so with several CN entries this
				// returns the rightmost one in the string. The type is compared
				// case-insensitively.
				if (rdn.getType().equalsIgnoreCase(type)) {
					return rdn.getValue().toString();
				}
			}
			// Returns an empty string, not null, both when the type is absent and when the name
			// cannot be parsed.
			return "";
		} catch (InvalidNameException e) {
			LOGGER.warn("Could not fetch {} from {}", type, ldapName, e);
			return "";
		}
	}

	private String abbreviatedFingerprintSHA1() {
		try {
			String fp = CertificateUtil.fingerprintSHA1(certificate);
			// The leading ", " lets toString append the result directly after the subject.
			return ", SHA1=" + CertificateUtil.abbreviateFingerprint(fp);
		} catch (CertificateEncodingException | NoSuchAlgorithmException e) {
			return null;
		}
	}

	public int getKeyBits() {
		return certificate == null ? 0 : CertificateUtil.getBitLength(certificate);
	}

	public String getAlgorithm() {
		return certificate == null ? null : CertificateUtil.getAlgorithm(certificate);
	}

	public int getBitsOfSecurity() {
		return certificate == null ? 0 : CertificateUtil.getBitsOfSecurity(certificate);
	}

	/**
	 * Certificate Subject abbreviated toString
	 */
	@Override
	public String toString() {
		// The validity range is added only when both dates exist. It is always printed as
		// yyyy-MM-dd, whatever the default format is.
		return "[" + (certificate == null ?
				"null" :
				certificate.getSubjectX500Principal() + abbreviatedFingerprintSHA1()
		) + (getNotValidAfter() == null || getNotValidBefore() == null ? "" : ", validity=" + getNotValidBefore("yyyy-MM-dd") + ":" + getNotValidAfter("yyyy-MM-dd")) + "]";
	}

	/**
	 * Format a date with the supplied format and zone
	 *
	 * @param date   to be formatted
	 * @param format to use
	 * @param zone   the timezone
	 * @return the formatted date, or null if the date is null
	 * @throws IllegalArgumentException if the format pattern is invalid
	 */
	public static String formatDate(Date date, String format, ZoneId zone) {
		if (date == null) {
			return null;
		}
		// Month and day names follow the JVM default locale; the zone comes from the caller.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format, Locale.getDefault()).withZone(zone);
		Instant instant = date.toInstant();
		return formatter.format(instant);
	}
}
