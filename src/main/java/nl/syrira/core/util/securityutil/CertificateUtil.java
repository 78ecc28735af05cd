/*
 * Extracts display and validation data from X.509 certificates: SHA-1 fingerprints, subject CN and
 * OU values, issuer names, key sizes and strength, and days until expiry. It also loads keystores
 * that are expected to hold a single certificate. Static helpers delegate to a shared default
 * instance, while instance methods depend on injected settings: the translator, issuerKey,
 * warningTermDays, enableValidityCheck and the self-signed issuer value. In
 * checkValidityAndSetPlaceholders, the translator's certificate placeholders are filled first,
 * then the validity period is checked and today is compared with the warning date. The constructor
 * flag chooses which getIssuer variant feeds the issuer placeholder.
 */
package nl.syrira.core.util.securityutil;

import java.io.FileInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import nl.syrira.core.i18n.ITranslator;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.jce.PrincipalUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions retrieving information about a X509 certificate.
 * Some functions also set field placeholder values in the (i18n) translator
 * for usage in templates.
 *
 * @see ITranslator
 */

public class CertificateUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateUtil.class);


    /**
     * Numeric value that represents a time-frame to warn people about expiration soon
     * ("pre-expiration warning"), usually a number of days.
     */
    protected Integer warningTermDays;

    /**
     * Translator can be used to generate output in different languages. It can also use
     * template fields like e.g. "issuername" or "days to warning" in the texts for which
     * it queries the translator.
     *
     * @see ITranslator
     */
    protected ITranslator translator;

    /**
     * "issuerKey" label usually is "O"(rganization), but it can be overridden
     */
    protected String issuerKey = "O";

    /**
     * Enables the validity check in checkValidityAndSetPlaceholders.
     */
    protected Boolean enableValidityCheck = false;

    /**
     * Issuer value that is returned for self-signed certificates.
     */
    protected String issuerValueForSelfSignedCertificate;

    /**
     * Shared default instance behind the static helpers. It has no translator, so only methods
     * that ignore the injected settings are reached through it.
     */
    private static final CertificateUtil CERTIFICATE_UTIL = new CertificateUtil();

    /**
     * Certificate date format (used when showing date on screen to the user) can be set with this property.
     */
    public static final String CERTIFICATE_DATE_FORMAT = "certificate.date.format";

    /**
     * When true, getIssuerForTranslator uses the single-argument getIssuer, with its LDAP name
     * lookup and the configured self-signed value. Otherwise it uses the two-argument variant,
     * with the BouncyCastle lookup and _SELF_SIGNED.
     */
    private boolean inSingleIssuerArgumentMode = false;

    public CertificateUtil() {
    }

    public CertificateUtil(boolean inSingleIssuerArgumentMode) {
        this.inSingleIssuerArgumentMode = inSingleIssuerArgumentMode;
    }

    /**
     * Only strings longer than 12 characters are shortened, to the first six characters, an
     * ellipsis and the last three. For example, a 59-character fingerprint "12:34:...:BC" becomes
     * "12:34:...:BC" with only those ends kept, while a 12-character input comes back unchanged.
     */
    public static String abbreviateFingerprint(String fp) {
        if (fp == null)
            return null;
        if (fp.length() > 12)
            fp = fp.substring(0, 6) + "..." + fp.substring(fp.length() - 3);
        return fp;
    }

    public static String fingerprintSHA1(Certificate certificate) throws CertificateEncodingException, NoSuchAlgorithmException {
        MessageDigest sha1Digester = MessageDigest.getInstance("SHA-1");
        return fingerprint(certificate, sha1Digester);
    }

    /**
     * commons-codec yields lowercase hex digits, which are upper-cased at the end. A 20-byte SHA-1
     * digest gives 40 digits plus 19 colons, 59 characters in all. Calling digest() resets the
     * passed MessageDigest, so the instance can be reused afterwards.
     */
    public static String fingerprint(Certificate certificate, MessageDigest messageDigest) throws CertificateEncodingException, NoSuchAlgorithmException {
        byte[] bytesDER = certificate.getEncoded();
        messageDigest.update(bytesDER);
        byte[] digest = messageDigest.digest();
        char[] resultHEX = Hex.encodeHex(digest);
        StringBuilder buffer = new StringBuilder();

        // bytes are separated with ':'
        int counter = 0;
        for (char hexChar : resultHEX) {
            counter++;
            buffer.append(hexChar);
            // The counter < length test keeps a trailing colon off: with 40 digits, colons follow
            // digits 2, 4, and so on up to 38, but not 40.
            if (counter % 2 == 0 && counter < resultHEX.length)
                buffer.append(':');
        }
        return buffer.toString().toUpperCase();
    }

    public enum Validity {
        VALID, ABOUT_TO_EXPIRE, EXPIRED
    }

    /**
     * Returns null instead of throwing when the subject has no CN or its value is not an
     * ASN1String, because the index and cast errors are swallowed. Only a non-X.509 certificate or
     * an encoding failure throws. When there are several CNs, the first is used.
     */
    public static String subjectCN(Certificate certificate) throws CertificateEncodingException {
        if (!(certificate instanceof X509Certificate))
            throw new IllegalArgumentException("No X509 certificate");
        X500Name name = new JcaX509CertificateHolder((X509Certificate) certificate).getSubject();
        String s = null;
        try {
            RDN cn = name.getRDNs(BCStyle.CN)[0];
            s = ((ASN1String) cn.getFirst().getValue()).getString();
        } catch (Exception ignored) {
        }
        return s;
    }

    /**
     * Collects every OU value, including each value of a multi-valued RDN. Duplicates collapse in
     * the set and order is not kept. A non-string value throws ClassCastException here, since
     * nothing is caught.
     */
    public static Set<String> subjectOU(Certificate certificate) throws CertificateEncodingException {
        if (!(certificate instanceof X509Certificate))
            throw new IllegalArgumentException("No X509 certificate");
        Set<String> result = new HashSet<String>();
        X500Name name = new JcaX509CertificateHolder((X509Certificate) certificate).getSubject();
        for (RDN rdn : name.getRDNs(BCStyle.OU)) {
            for (AttributeTypeAndValue tav : rdn.getTypesAndValues())
                result.add(((ASN1String) tav.getValue()).getString());
        }
        return result;
    }

    /**
     * Compares issuer and subject names only. The signature is not verified, so any certificate
     * whose issuer name equals its subject name counts as self-signed.
     */
    public boolean isSelfSigned(X509Certificate x509) {
        return x509.getIssuerX500Principal().equals(x509.getSubjectX500Principal());
    }

    public static boolean checkSelfSigned(X509Certificate x509) {
        return CERTIFICATE_UTIL.isSelfSigned(x509);
    }

    /**
     * Any failure, including a missing file, a wrong password or a null password, is logged with
     * the type and path and then rethrown unchanged.
     */
    public KeyStore getKeyStore(String type, String filePath, String password) throws Exception {
        try (FileInputStream fis = new FileInputStream(filePath)) {
            KeyStore keyStore = KeyStore.getInstance(type);
            keyStore.load(fis, password.toCharArray());
            return keyStore;
        } catch (Exception e) {
            LOGGER.error("Error initializing keystore of type {} from location: {}", type, filePath, e);
            throw e;
        }
    }

    public static KeyStore createKeyStore(String type, String filePath, String password) throws Exception {
        return CERTIFICATE_UTIL.getKeyStore(type, filePath, password);
    }

    /**
     * Takes the first alias. An empty keystore fails in nextElement with NoSuchElementException. A
     * first entry without a certificate, or a second alias, raises the more-than-one-entry
     * exception.
     */
    public Certificate getSingleCertificate(KeyStore keyStore) throws Exception {
        Enumeration<String> aliases = keyStore.aliases();
        Certificate cert = keyStore.getCertificate(aliases.nextElement());
        if (cert == null || aliases.hasMoreElements()) {
            throw new Exception("Keystore contains more than one entry.");
        }
        return cert;
    }

    public static Certificate createSingleCertificate(KeyStore keyStore) throws Exception {
        return CERTIFICATE_UTIL.getSingleCertificate(keyStore);
    }

    /**
     * Checks the validity of the certificate and sets the certificate placeholders
     * in the translator. Returns VALID when the validity check is disabled.
     *
     * @see ITranslator
     */
    public Validity checkValidityAndSetPlaceholders(X509Certificate x509) throws Exception {

        // enableValidityCheck must be non-null here, because the Boolean is unboxed.
        if (!enableValidityCheck)
            return Validity.VALID;

        try {
            LocalDate dateToday = LocalDate.now(ZoneId.systemDefault());
            // Placeholders are filled before checkValidity, so templates get issuer and dates even
            // for expired certificates. No file path is known here, so the path placeholder is set
            // to null.
            updateTranslatorPlaceholders(x509, dateToday, null);

            // A certificate that is not yet valid throws CertificateNotYetValidException, which is
            // not caught here and reaches the caller.
            x509.checkValidity();
            // Example: with warningTermDays 30 and 20 days left until expiry, today is past the
            // warning date, so ABOUT_TO_EXPIRE is returned.
            if (isAboutToExpire(x509, dateToday)) {
                return Validity.ABOUT_TO_EXPIRE;
            }
        } catch (CertificateExpiredException e) {
            LOGGER.debug(e.getMessage(), e);
            return Validity.EXPIRED;
        }
        return Validity.VALID;
    }

    /**
     * Any exception inside the try block is reported with the date-format message and rethrown as
     * a RuntimeException. Placeholders set before the failure stay set. The days-remaining and
     * file-path placeholders are set after the try.
     */
    public void updateTranslatorPlaceholders(X509Certificate x509, LocalDate dateToday, String p12Path) {
        try {
            String issuer = getIssuerForTranslator(x509, issuerKey);
            // A null issuer is shown as _UNKNOWN, which also keeps URLEncoder.encode from
            // receiving null. This happens, for example, with the single-argument getIssuer on a
            // self-signed certificate when no self-signed value is configured.
            if (issuer == null)
                issuer = "_UNKNOWN";
            translator.setPlaceholderValue("certificate.issuer", issuer);
            translator.setPlaceholderValue("certificate.issuer.urlEncoded",
                    URLEncoder.encode(issuer, StandardCharsets.UTF_8));

            translator.setPlaceholderValue("certificate.subject.cn", subjectCN(x509));

            String sha1 = fingerprintSHA1(x509);
            if (StringUtils.isNoneBlank(sha1)) {
                translator.setPlaceholderValue("certificate.sha1.short", abbreviateFingerprint(sha1));
                translator.setPlaceholderValue("certificate.sha1", sha1);
            } else {
                translator.setPlaceholderValue("certificate.sha1.short", "n/a");
                translator.setPlaceholderValue("certificate.sha1", "n/a");
            }

            // The pattern comes from the translator key certificate.date.format, with yyyy-MM-dd
            // as the fallback. An invalid pattern makes SimpleDateFormat throw
            // IllegalArgumentException, which is handled by the catch below.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    translator.getTextOrDefault(CERTIFICATE_DATE_FORMAT, "yyyy-MM-dd"));

            translator.setPlaceholderValue("certificate.validity.endDate",
                    simpleDateFormat.format(x509.getNotAfter()));
            translator.setPlaceholderValue("certificate.validity.startDate",
                    simpleDateFormat.format(x509.getNotBefore()));
        } catch (Exception e) {
            String warning = "Could not create date format from format pattern: " +
                    translator.getTextOrDefault(CERTIFICATE_DATE_FORMAT, "yyyy-MM-dd") + ". " + e;
            LOGGER.warn(warning);
            throw new RuntimeException(warning, e);
        }

        // Counts whole days in the system zone. An expiry 10 days ahead gives 10, and one 3 days
        // past gives -3.
        int daysRemaining = getDaysUntilExpiration(x509, dateToday);
        translator.setPlaceholderValue("certificate.validity.days.remaining", "" + daysRemaining);
        translator.setPlaceholderValue("certificate.input.file.path", p12Path);
    }

    /**
     * Less optimized, receives the name instead of objectId for readability.
     *
     * @param x509 certificate
     * @param attrName attribute name of the issuer, like "O"; empty for the whole issuer name
     * @return issuer value, or "_SELF_SIGNED" for a self-signed certificate
     */
    public String getIssuer(X509Certificate x509, String attrName) {
        // BCStyle turns attrName into an OID. An unknown name makes attrNameToOID throw, which
        // ends in the RuntimeException below.
        try {
            RDN issuerRdn = null;
            String issuerValue, principalDnString = PrincipalUtil.getIssuerX509Principal(x509).getName();

            if (isSelfSigned(x509)) {
                issuerValue = "_SELF_SIGNED";
            } else {
                X500Name issuer = JcaX500NameUtil.getIssuer(x509);
                // An empty attrName returns the whole issuer DN as a string instead of a single
                // attribute value.
                if (!"".equals(attrName)) {
                    RDN[] rdns = issuer.getRDNs(BCStyle.INSTANCE.attrNameToOID(attrName));
                    if (rdns != null && rdns.length > 0)
                        issuerRdn = rdns[0];

                    // If the issuer has no RDN for attrName, the first value of the first RDN in
                    // the issuer name is used instead.
                    if (issuerRdn == null)
                        issuerValue = IETFUtils.valueToString(issuer.getRDNs()[0].getFirst().getValue());
                    else
                        issuerValue = IETFUtils.valueToString(issuerRdn.getFirst().getValue());
                } else {
                    issuerValue = issuer.toString();
                }
            }
            return issuerValue;
        } catch (Exception e) {
            // The logged key is the issuerKey field, which can differ from the attrName argument
            // actually used.
            LOGGER.error("Can not determine issuer from certificate using issuer key {}. {}", issuerKey, e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public String getIssuer(X509Certificate x509) {
        try {
            String issuerValue;
            if (isSelfSigned(x509)) {
                // This is null unless it was configured through the setter.
                issuerValue = issuerValueForSelfSignedCertificate;
            } else {
                String principalDnString = PrincipalUtil.getIssuerX509Principal(x509).getName();
                // The DN string is parsed as an LDAP name and searched for issuerKey.
                issuerValue = findRdnValue(issuerKey, principalDnString);
                if (issuerValue == null)
                    issuerValue = Rdn.unescapeValue(principalDnString).toString();
            }
            return issuerValue;
        } catch (Exception e) {
            LOGGER.error("Can not determine issuer from certificate using issuer key {}.{}", issuerKey, e.getMessage());
            throw new RuntimeException(e);
        }
    }

    protected String getIssuerForTranslator(X509Certificate x509, String issuerKey) {
        if (inSingleIssuerArgumentMode) {
            return getIssuer(x509);
        } else {
            return getIssuer(x509, issuerKey);
        }
    }

    public static String getAlgorithm(Certificate certificate) {
        return certificate.getPublicKey().getAlgorithm();
    }

    public static int getBitLength(Certificate certificate) {
        return getBitLength(certificate.getPublicKey());
    }

    /**
     * Returns the RSA modulus size or the EC group order size in bits. Other key types, or a
     * runtime failure while reading either value, give 0, which KeyStrength rates as 0 bits of
     * security.
     */
    public static int getBitLength(PublicKey key) {
        if (key instanceof RSAKey) {
            RSAKey rsa = (RSAKey) key;
            try {
                return rsa.getModulus().bitLength();
            } catch (RuntimeException ignore) {
            }
        }
        if (key instanceof ECPublicKey) {
            ECPublicKey ecc = (ECPublicKey) key;
            try {
                return ecc.getParams().getOrder().bitLength();
            } catch (RuntimeException ignore) {
            }
        }
        return 0;
    }

    /**
     * Example: a 2048-bit RSA key gives 112, and a 256-bit EC key gives 128. Algorithm names other
     * than RSA, EC or ECC give 0.
     */
    public static int getBitsOfSecurity(Certificate certificate) {
        return KeyStrength.of(getAlgorithm(certificate), getBitLength(certificate)).getBitsOfSecurity();
    }

    /**
     * @param x509 certificate
     * @param dateToday date to check
     * @return true if dateToday is on or after the warning date of the certificate
     */
    public boolean isAboutToExpire(X509Certificate x509, LocalDate dateToday) {
        // The test is inclusive, so on the warning date itself the result is already true.
        LocalDate warningDate = getWarningDate(x509);
        return !dateToday.isBefore(warningDate);
    }

    protected int getDaysUntilExpiration(X509Certificate x509, LocalDate today) {
        // The expiry instant becomes a date in the system default zone, so the day count can
        // differ by one between zones.
        LocalDate exp = LocalDate.ofInstant(x509.getNotAfter().toInstant(), ZoneId.systemDefault());
        return (int) ChronoUnit.DAYS.between(today, exp);
    }

    /**
     * warningTermDays must be set before this runs, because minusDays unboxes it. With 30 days and
     * expiry on day 100, the warning date is day 70.
     */
    private LocalDate getWarningDate(X509Certificate x509) {
        LocalDate expiryDate = LocalDate.ofInstant(x509.getNotAfter().toInstant(), ZoneId.systemDefault());
        return expiryDate.minusDays(warningTermDays);
    }

    public String getSubjectCommonName(X509Certificate x509) {
        String commonName = null;
        try {
            // A subject without a CN falls back to the whole unescaped DN, and any failure is
            // rethrown as a RuntimeException.
            commonName = findRdnValue("CN", PrincipalUtil.getSubjectX509Principal(x509).getName());
            if (commonName == null)
                commonName = Rdn.unescapeValue(PrincipalUtil.getSubjectX509Principal(x509).getName()).toString();
        } catch (Exception e) {
            LOGGER.error("Cannot determine Common Name from certificate using subject key CN.{}", e.getMessage());
            throw new RuntimeException(e);
        }
        return commonName;
    }

    /**
     * Finds a value (like a common name or an organization) from a
     * distinguished name of issuer or subject of a X509 certificate
     *
     * @throws InvalidNameException
     */
    public String findRdnValue(String requiredKey, String dnString) throws InvalidNameException {
        LdapName principalDn = new LdapName(dnString);
        String value = null;
        Rdn rdn;
        // The loop keeps the last match. LdapName indexes RDNs from the right end of the DN text,
        // so with repeated keys this is the leftmost occurrence. Types are compared
        // case-sensitively, and a missing key yields null.
        for (int i = 0; i < principalDn.size(); i++) {
            rdn = principalDn.getRdn(i);
            if (rdn.getType().equals(requiredKey))
                value = rdn.getValue().toString();
        }
        return value;
    }

    public void setWarningTermDays(Integer warningTermDays) {
        this.warningTermDays = warningTermDays;
    }

    public Integer getWarningTermDays() {
        return warningTermDays;
    }

    public void setTranslator(ITranslator translator) {
        this.translator = translator;
    }

    public void setIssuerKey(String issuerKey) {
        this.issuerKey = issuerKey;
    }

    /**
     * This flag must not be null, because checkValidityAndSetPlaceholders unboxes it.
     */
    public void setEnableValidityCheck(Boolean enableValidityCheck) {
        this.enableValidityCheck = enableValidityCheck;
    }

    public Boolean getEnableValidityCheck() {
        return enableValidityCheck;
    }

    /**
     * Only the single-issuer-argument mode reads this value; the other mode returns the fixed text
     * _SELF_SIGNED.
     */
    public void setIssuerValueForSelfSignedCertificate(String issuerValueForSelfSignedCertificate) {
        this.issuerValueForSelfSignedCertificate = issuerValueForSelfSignedCertificate;
    }

}
