/*
 * Collects subject details, a key pair and an activation code through chained setters, then turns
 * them into a self-signed X.509 certificate whose issuer and subject are the same distinguished
 * name. build() first normalizes every text property (trimmed, whitespace collapsed, some fields
 * case-folded), then checks required fields and length limits, and only then signs with the key
 * pair's private key. The activation code does double duty: it is parsed as hexadecimal to form
 * the serial number and is also embedded in the first OU attribute. Most setters only store
 * values, so nothing is checked as a whole until build() or createX500Name() runs.
 */
package nl.syrira.core.certificate.selfsigned;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import nl.syrira.core.certificate.CertificateSupportException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds self-signed X.509 certificates.
 */
public class CertificateBuilder {

    /**
     * Upper bound on the composed L attribute (zipcode, city and address joined by single spaces),
     * checked in verifyProperties.
     */
    private static final int MAX_LENGTH_L_FIELD = 128;

    /**
     * Upper bound on the whole composed first OU value, including the prefix, separators and
     * trailing slash.
     */
    private static final int MAX_LENGTH_OU_FIELD = 64;

    /**
     * Shared as the limit for both the name (CN) and the department (second OU).
     */
    private static final int MAX_LENGTH_CN_FIELD = 64;

    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateBuilder.class);

    /**
     * In years; used unless withValidityPeriod supplies a positive value.
     */
    private static final int DEFAULT_VALIDITY_PERIOD = 5;

    private static final String DEFAULT_SIGNATURE_ALGORITHM = "SHA256withRSA";

    private static final String OU_FIELD_PREFIX = "ZTTP";

    private static final String OU_FIELD_PROPERTY_SEPARATOR = "/";

    private static final String OU_FIELD_VALUE_SEPARATOR = ":";

    private static final String OU_FIELD_ACTIVATION_CODE_LABEL = "AC";

    private KeyPair keyPair;

    private String signatureAlgorithm;

    private int validityPeriodInYears;

    /**
     * Holds only hex digits after normalization if the serial is to parse; any other character
     * makes build fail.
     */
    private String activationCode;

    private String name;

    private String department;

    private String address;

    private String city;

    private String zipcode;

    private String emailAddress;

    /**
     * Appended to the OU value as given: unlike the other text properties it is not normalized,
     * and null omits the segment entirely.
     */
    private String ouCustomLabel;

    /**
     * Custom label-value pairs that will be aggregated into the OU-field.
     */
    private Map<String, String> customProperties = new TreeMap<String, String>();

    /**
     * Upper-cased during normalization; a null or blank value is rejected by verifyProperties as
     * required.
     */
    private String country;

    /**
     * Starts with a five-year validity and SHA256withRSA; every other property stays null until
     * set, and normalization later turns such nulls into empty strings.
     */
    public CertificateBuilder() {
        validityPeriodInYears = DEFAULT_VALIDITY_PERIOD;
        signatureAlgorithm = DEFAULT_SIGNATURE_ALGORITHM;
    }

    /**
     * @throws IllegalArgumentException keyPair == null
     */
    public CertificateBuilder withKeyPair(KeyPair keyPair) {
        if (keyPair == null) {
            throw new IllegalArgumentException("keyPair == null");
        } else {
            this.keyPair = keyPair;
            return this;
        }
    }

    /**
     * The key size is whatever the supplied key pair has, since its public key is embedded and its
     * private key signs.
     */
    public CertificateBuilder withKeysize(int keysize) {
        // keysize is ignored
        return this;
    }

    public CertificateBuilder withOuCustomLabel(String ouCustomLabel) {
        this.ouCustomLabel = ouCustomLabel;
        return this;
    }

    /**
     * The name is only resolved when signing; an algorithm the provider cannot use surfaces as a
     * CertificateSupportException from build(), not here.
     */
    public CertificateBuilder withSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
        return this;
    }

    public CertificateBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public CertificateBuilder withDepartment(String department) {
        this.department = department;
        return this;
    }

    public CertificateBuilder withAddress(String address) {
        this.address = address;
        return this;
    }

    public CertificateBuilder withCity(String city) {
        this.city = city;
        return this;
    }

    public CertificateBuilder withZipcode(String zipcode) {
        this.zipcode = zipcode;
        return this;
    }

    public CertificateBuilder withCountry(String country) {
        this.country = country;
        return this;
    }

    /**
     * @throws IllegalArgumentException if validityPeriod <= 0
     */
    public CertificateBuilder withValidityPeriod(int validityPeriodInYears) {
        // Zero and negative values are refused immediately, so getEndDate always adds at least one
        // year.
        if (validityPeriodInYears <= 0) {
            throw new IllegalArgumentException("validityPeriodInYears <= 0");
        } else {
            this.validityPeriodInYears = validityPeriodInYears;
            return this;
        }
    }

    /**
     * Sets the activation code, which is the basis for the generated certificate's serial number.
     *
     * @throws IllegalArgumentException if activationCode is invalid
     */
    public CertificateBuilder withActivationCode(String activationCode) {
        // Only null and empty are refused here; whitespace, dashes, case and excess length are
        // dealt with later by normalizeActivationCode.
        if (activationCode == null || activationCode.isEmpty()) {
            throw new IllegalArgumentException("Invalid activation code:" + activationCode);
        } else {
            this.activationCode = activationCode;
            return this;
        }
    }

    public CertificateBuilder withEmailAddress(String emailAddress) {
        // Refuses null and empty only; the address is lower-cased at build time and not otherwise
        // checked for format.
        if (emailAddress == null || emailAddress.isEmpty()) {
            throw new IllegalArgumentException("Invalid emailaddress: "
                    + emailAddress);
        } else {
            this.emailAddress = emailAddress;
            return this;
        }
    }

    /**
     * @param label must be not null and not empty
     */
    public CertificateBuilder withCustomProperty(String label, String value) {
        if (label == null || label.isEmpty()) {
            throw new IllegalArgumentException("Invalid label: " + label);
        } else {
            // A null value is stored as an empty string, so its OU segment becomes 'label:';
            // repeating a label replaces its earlier value.
            customProperties.put(label, Objects.requireNonNullElse(value, ""));
            return this;
        }
    }

    public X509Certificate build() {
        // Normalization must come first: verifyProperties calls isEmpty and length on fields that
        // are still null until normalize replaces null with an empty string.
        normalizeProperties();
        verifyProperties();

        // generateCertificate calls createX500Name, which repeats normalization and verification;
        // each normalizer leaves already-normalized input unchanged, so the second pass yields the
        // same values.
        return generateCertificate();
    }

    private void verifyProperties() {
        // Each failure is reported through a bracketed message key, and the checks stop at the
        // first one that fails.
        if (this.keyPair == null) {
            throw new CertificateSupportException("[selfsignedcertificatebuilder.keypair.required]");
        }
        if (this.name.isEmpty()) {
            throw new CertificateSupportException("[selfsignedcertificatebuilder.name.required]");
        }
        if (this.name.length() > CertificateBuilder.MAX_LENGTH_CN_FIELD) {
            throw new CertificateSupportException("[selfsignedcertificatebuilder.name.maxlength]");
        }
        if (this.department.length() > CertificateBuilder.MAX_LENGTH_CN_FIELD) {
            throw new CertificateSupportException("[selfsignedcertificatebuilder.department.maxlength]");
        }
        if (this.address.isEmpty()) {
            throw new CertificateSupportException("[selfsignedcertificatebuilder.address.required]");
        }
        if (this.city.isEmpty()) {
            throw new CertificateSupportException("[selfsignedcertificatebuilder.city.required]");
        }
        if (this.zipcode.isEmpty()) {
            throw new CertificateSupportException("[selfsignedcertificatebuilder.zipcode.required]");
        }
        // Example: zipcode '1234AB', city 'Town', address 'Main Street 1' give '1234AB Town Main
        // Street 1', 25 characters against the limit of 128.
        if (createLocation().length() > CertificateBuilder.MAX_LENGTH_L_FIELD) {
            throw new CertificateSupportException("[selfsignedcertificatebuilder.location.maxlength]");
        }
        if (this.country.isEmpty()) {
            throw new CertificateSupportException("[selfsignedcertificatebuilder.country.required]");
        }
        if (this.emailAddress.isEmpty()) {
            throw new CertificateSupportException("[selfsignedcertificatebuilder.emailaddress.required]");
        }
        // The limit applies to the full composed value; e.g. no custom label, activation code
        // 'ab12cd34' and one property x=1 give 'ZTTP/AC:ab12cd34/x:1/', 21 characters, leaving 43.
        if (this.createOuFieldValue().length() > CertificateBuilder.MAX_LENGTH_OU_FIELD) {
            throw new CertificateSupportException("[selfsignedcertificatebuilder.zttpfield.maxlength]");
        }
    }

    /**
     * Normalizes all properties by:
     * <ul>
     * <li>trimming all ends,</li>
     * <li>replacing all adjacent whitespace by a single space</li>
     * <li>transforming some values to lower or upper case</li>
     * <li>trimming the activation code to 16 lowercase characters.</li>
     * </ul>
     */
    private void normalizeProperties() {
        /**
         * name/department/address/city/country: assumes case is already correct.
         *
         * emailAddress: converted to lowercase.
         */
        this.name = normalize(this.name);
        this.department = normalize(this.department);
        // Normalized before the OU value and the serial are derived, so both see the same
        // lowercase code of at most 16 characters.
        this.activationCode = normalizeActivationCode(this.activationCode);
        this.address = normalize(this.address);
        this.city = normalize(this.city);
        // Zipcode loses all inner whitespace and is upper-cased, e.g. ' 1234 ab ' becomes
        // '1234AB'.
        this.zipcode = normalize(this.zipcode).replaceAll("\\s+", "").toUpperCase();
        this.country = normalize(this.country).toUpperCase();
        this.emailAddress = normalize(this.emailAddress).toLowerCase();

        // Rebuilt into a fresh map because labels change during normalization; two labels that
        // normalize to the same text collapse into one entry, the later one in the original sorted
        // order winning.
        Map<String, String> normalizedCustomProperties = new TreeMap<String, String>();
        for (String label : this.customProperties.keySet()) {
            String value = this.customProperties.get(label);
            normalizedCustomProperties.put(normalize(label), normalize(value));
        }
        this.customProperties = normalizedCustomProperties;
    }

    /**
     * Creates a lowercase value of at most 16 characters from the specified input: removes all
     * whitespace and dashes, then truncates the result to 16 characters.
     */
    public static String normalizeActivationCode(String input) {
        // The trim step turns null into an empty string; whitespace and dashes are then removed
        // outright, e.g. ' AB12-CD34 ef56 ' becomes 'ab12cd34ef56'.
        String s = trimAndNormalizeAdjacentSpaces(input).toLowerCase().replaceAll("[\\s\\-]+", "");
        // StringUtils.left keeps at most the first 16 characters and returns shorter input
        // unchanged, so a 20-character code keeps only its first 16.
        s = StringUtils.left(s, 16);
        return s;
    }

    /**
     * Trims leading- and trailing spaces and replaces adjacent space characters by a single space.
     *
     * @return empty string instead of null
     */
    public static String trimAndNormalizeAdjacentSpaces(String input) {
        // \s+ matches any run of whitespace, so tabs and newlines also collapse into a single
        // space.
        return input == null ? "" : input.trim().replaceAll("\\s+", " ");
    }

    /**
     * Trims and normalizes property: removes leading and trailing whitespace and normalizes
     * adjacent spaces into a single space.
     */
    private String normalize(String input) {
        return trimAndNormalizeAdjacentSpaces(input);
    }

    private X509Certificate generateCertificate() throws CertificateSupportException {
        try {
            // Re-parses the public key's encoded SubjectPublicKeyInfo form into the BouncyCastle
            // structure the certificate builder takes.
            SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(ASN1Sequence.getInstance(keyPair.getPublic().getEncoded()));

            // Truncated to midnight of the current day in the default time zone, so certificates
            // made on the same day share a start date.
            final Date validFrom = DateUtils.truncate(new Date(), java.util.Calendar.DAY_OF_MONTH);

            X500Name x500Name = createX500Name();
            // The same name is passed as issuer and subject, which is what makes the certificate
            // self-issued.
            X509v3CertificateBuilder certGen = new X509v3CertificateBuilder(x500Name, getSerial(), validFrom, getEndDate(validFrom), x500Name, subPubKeyInfo);

            addExtensions(certGen);

            // Signs with the private half of the pair whose public half is embedded, so the
            // certificate verifies against its own key.
            ContentSigner sigGen = new JcaContentSignerBuilder(this.signatureAlgorithm).build(keyPair.getPrivate());
            X509CertificateHolder certificateHolder = certGen.build(sigGen);
            return new JcaX509CertificateConverter().getCertificate(certificateHolder);
        } catch (OperatorCreationException e) {
            String message = "Could not create content signer: " + e.getMessage();
            LOGGER.error(message, e);
            throw new CertificateSupportException(message, e);
        } catch (CertificateException e) {
            String message = "Could not produce a X509Certificate object: " + e.getMessage();
            LOGGER.error(message, e);
            throw new CertificateSupportException(message, e);
        } catch (RuntimeException e) {
            String message = "Error: " + e.getMessage();
            LOGGER.error(message, e);
            throw new CertificateSupportException(message, e);
        } catch (CertIOException e) {
            String message = "Could not create certificate: " + e.getMessage();
            LOGGER.error(message, e);
            throw new CertificateSupportException(message, e);
        }
    }

    /**
     * Adds extensions for:
     * <ul>
     * <li>keyusage: digital signature, key- and data-encipherment,</li>
     * <li>basic constraints.</li>
     * </ul>
     *
     * @param certGen -- the certificate to add extensions to
     * @throws CertIOException
     */
    private void addExtensions(X509v3CertificateBuilder certGen) throws CertIOException {
        /**
         * Valid for digital signature, key encipherment and data encipherment.
         */
        certGen.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));

        /**
         * Ensure the certificate is NOT a CA certificate.
         */
        certGen.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
    }

    /**
     * Uses the activation code as the basis for the serial number of the generated certificate.
     */
    private BigInteger getSerial() {
        // Parses the normalized code as base 16, e.g. 'ab12cd34ef56' gives 0xAB12CD34EF56; an
        // empty code or any character outside 0-9 and a-f raises NumberFormatException, which
        // generateCertificate wraps.
        return new BigInteger(activationCode, 16);
    }

    private Date getEndDate(Date startDate) {
        // Adds the years on the local calendar date, so a start of 29 February lands on 28
        // February in a non-leap target year.
        LocalDateTime s = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        LocalDateTime e = s.plusYears(validityPeriodInYears);
        return Date.from(e.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Create the X500Name object that is ultimately mapped into the certificate's
     * issuer/subject-fields.
     */
    public X500Name createX500Name() {
        // Public entry point, so it normalizes and verifies on its own rather than relying on
        // build() having done so.
        normalizeProperties();
        verifyProperties();

        X500NameBuilder builder = new X500NameBuilder(X500Name.getDefaultStyle());
        // CN=name
        builder.addRDN(BCStyle.CN, this.name);
        // OU=ZTTP/<custom label>/AC:<activationCode>/<extra 1>/<extra 2>/.../
        builder.addRDN(BCStyle.OU, createOuFieldValue());
        // OU=department
        if (this.department != null && !this.department.isEmpty()) {
            // Skipped when empty, so the name then carries only the composed OU.
            builder.addRDN(BCStyle.OU, this.department);
        }
        // L=zipcode city address
        builder.addRDN(BCStyle.L, createLocation());
        // C=country
        builder.addRDN(BCStyle.C, this.country);
        // E=emailaddress
        builder.addRDN(BCStyle.E, this.emailAddress);
        return builder.build();
    }

    /**
     * @return zipcode city address
     */
    private String createLocation() {
        // verifyProperties has already required all three parts to be non-empty before this is
        // measured.
        return String.format("%s %s %s", this.zipcode, this.city, this.address);
    }

    private String createOuFieldValue() {
        StringBuilder ouFieldValue = new StringBuilder();
        // ZTTP
        ouFieldValue.append(CertificateBuilder.OU_FIELD_PREFIX);
        // /OU_FIELD_CUSTOM_LABEL
        if (ouCustomLabel != null) {
            // A non-null but empty label still yields an empty segment between two slashes.
            ouFieldValue.append(CertificateBuilder.OU_FIELD_PROPERTY_SEPARATOR);
            ouFieldValue.append(ouCustomLabel);
        }
        // /AC:activationCode
        if (!StringUtils.isEmpty(this.activationCode)) {
            ouFieldValue.append(CertificateBuilder.OU_FIELD_PROPERTY_SEPARATOR);
            ouFieldValue.append(CertificateBuilder.OU_FIELD_ACTIVATION_CODE_LABEL)
                    .append(CertificateBuilder.OU_FIELD_VALUE_SEPARATOR)
                    .append(this.activationCode);
        }
        // any number of custom parameters:
        for (String label : this.customProperties.keySet()) {
            // TreeMap keeps labels in natural string order, so segments appear sorted by label
            // regardless of insertion order.
            ouFieldValue.append(CertificateBuilder.OU_FIELD_PROPERTY_SEPARATOR)
                    .append(label)
                    .append(CertificateBuilder.OU_FIELD_VALUE_SEPARATOR)
                    .append(this.customProperties.get(label));
        }
        // trailing separator
        ouFieldValue.append(CertificateBuilder.OU_FIELD_PROPERTY_SEPARATOR);
        // The value always ends with a separator, e.g. just 'ZTTP/' when no label, code or
        // property is present.
        return ouFieldValue.toString();
    }
}
