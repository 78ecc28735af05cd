/*
 * Holds a JAXB-bound snapshot of trust material: scoped CA certificates, an optional CMT
 * certificate, named destination certificates and per-destination supported methods. The has-new
 * methods compare this instance with another to detect added CA certificates, a changed CMT
 * certificate or changed destination data. setNewDestinationCertificatesFrom copies destination
 * data from another instance but keeps only certificates signed by this instance's CA
 * certificates, so those must be in place first. getAuthenticationCode folds the certificates into
 * one fingerprint string and turns it into a salted HMAC-SHA256 hex code, keyed by a value loaded
 * once at class initialization.
 */
package nl.syrira.core.certificaterepository.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.Data;
import lombok.EqualsAndHashCode;

import nl.dorvolio.syrira.pvm.service.config.PasswordDecryptingPropertyPlaceholderConfigurer;
import nl.syrira.core.certificaterepository.model.marshalling.InstantAdapter;
import nl.syrira.core.certificaterepository.model.marshalling.SupportedMethodListAdapter;
import nl.syrira.core.certificaterepository.service.unmarshalling.SupportedMethod;
import nl.syrira.core.util.securityutil.CertificateUtil;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

/**
 * Equality uses only methods, CA certificates and CMT certificate, so instances differing only in
 * version, salt, timestamp, destination certificates or validationHash are equal.
 */
@Data
@EqualsAndHashCode(of = {"destinationMethods", "caCertificates", "cmtCertificate"})
@XmlRootElement(name = "TTPInformation")
@XmlType(propOrder = {"version", "algorithm", "salt", "timestamp", "caCertificates", "cmtCertificate", "destinationCertificates", "destinationMethods", "validationHash"})
@XmlAccessorType(XmlAccessType.FIELD)
public class TTPInformation implements Serializable {
    private static final long serialVersionUID = -4629401010474971137L;
    // HMAC key, resolved once in the static block below; an unchecked failure there fails class
    // initialization.
    private static final String SECRET_KEY;

    static {
        String key = "otis.ttpInformation.securityKey";
        PasswordDecryptingPropertyPlaceholderConfigurer c = new PasswordDecryptingPropertyPlaceholderConfigurer();
        c.setExpectedCryptedKeys(Collections.singletonList(key));
        SECRET_KEY = c.convert(key, "encrypted:ENCRYPTED_SECURITY_KEY_PLACEHOLDER");
    }

    @XmlElement(name = "Version")
    private String version;

    @XmlElement(name = "Algorithm")
    private String algorithm;

    @XmlElement(name = "Salt")
    private String salt;

    @XmlElement(name = "Timestamp")
    @XmlJavaTypeAdapter(InstantAdapter.class)
    private Instant timestamp;

    @XmlElement(name = "DestinationCertificates")
    private TreeMap<String, DestinationCertificate> destinationCertificates;

    @XmlElement(name = "DestinationMethods")
    @XmlJavaTypeAdapter(SupportedMethodListAdapter.class)
    private TreeMap<String, ArrayList<SupportedMethod>> destinationMethods;

    // Starts empty, so the CA lookups work before anything is set; list order feeds the
    // fingerprint.
    @XmlElement(name = "CACertificates")
    private List<CACertificate> caCertificates = new ArrayList<>();

    @XmlElement(name = "CMTCertificate")
    private CMTCertificate cmtCertificate;

    @XmlElement(name = "ValidationHash")
    private String validationHash;

    // Maps start empty rather than null, so the comparison and fingerprint methods can iterate
    // them even when unmarshalled XML lacks these elements.
    public TTPInformation() {
        destinationCertificates = new TreeMap<>();
        destinationMethods = new TreeMap<>();
    }

    public boolean hasDestinationCertificate(X509Certificate certificate) {
        return destinationCertificates.values().stream().anyMatch(c -> certificate.equals(c.getCertificate()));
    }


    // Relies on CACertificate equality over scope and certificate together.
    public boolean hasCACertificate(CACertificate caCertificate) {
        return caCertificates.stream().anyMatch(c -> c.equals(caCertificate));
    }

    public boolean hasNewCACertificates(TTPInformation other) {
        return hasNewCACertificates(other, new HashSet<>(Arrays.asList(CACertificateScope.values())));
    }

    // Only reports certificates in other that are missing here; removals are not reported. A
    // certificate is checked only if its scopes share a value with includeScopes, so scopes
    // {SENDER} against {ROUTE, CMT} are skipped.
    public boolean hasNewCACertificates(TTPInformation other, Set<CACertificateScope> includeScopes) {
        return other.getCaCertificates().stream()
                .filter(c -> overlap(includeScopes, c.getScope()))
                .anyMatch(c -> !hasCACertificate(c));
    }

    private <T> boolean overlap(Set<T> left, Set<T> right) {
        Set<T> intersection = new TreeSet<>(left);
        intersection.retainAll(right);
        return !intersection.isEmpty();
    }

    public boolean hasNewCMTCertificate(TTPInformation other) {
        // With no CMT certificate here, any CMT certificate in other counts as new; with one here
        // and none in other, that counts as a change too.
        if (this.cmtCertificate == null) return other.cmtCertificate != null;
        if (other.cmtCertificate == null) return true;
        try {
            // Compares fingerprints, not objects; if one cannot be computed, the certificate
            // counts as changed.
            return !CertificateUtil.fingerprintSHA1(this.cmtCertificate.getCertificate())
                    .equals(CertificateUtil.fingerprintSHA1(other.getCmtCertificate().getCertificate()));
        } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
            return true;
        }
    }

    // True when any CA public key verifies the certificate's signature; every security failure
    // counts as not signed.
    public boolean hasCACertificateFor(X509Certificate certificate) {
        return caCertificates.stream().anyMatch(caCertificate -> isSignedBy(certificate, caCertificate.getCertificate()));
    }

    // Checks the entry count, then the supported-method count, then per-fingerprint counts,
    // ignoring names. With fingerprints A, A, B here and A, B, B in other, both have three
    // entries, but the counts {A=2, B=1} and {A=1, B=2} differ, so the result is true.
    public boolean hasNewDestinationCertificates(TTPInformation other) {
        if (other.getDestinationCertificates().size() != this.getDestinationCertificates().size()) {
            return true;
        }

        if (getSupportedMethodCount() != other.getSupportedMethodCount()) {
            return true;
        }

        Map<String, Long> otherOccurrences = other.getDestinationCertificates().values().stream()
                .collect(Collectors.groupingBy(c -> fingerprintSHA1(c.getCertificate()), Collectors.counting()));
        Map<String, Long> thisOccurrences = this.getDestinationCertificates().values().stream()
                .collect(Collectors.groupingBy(c -> fingerprintSHA1(c.getCertificate()), Collectors.counting()));

        return !thisOccurrences.equals(otherOccurrences);
    }

    // Counts only methods flagged supported, across all destinations.
    private long getSupportedMethodCount() {
        return destinationMethods.values().stream().flatMap(Collection::stream).filter(SupportedMethod::getSupported).count();
    }

    public void setNewDestinationCertificatesFrom(TTPInformation other) {
        // Filters against this instance's CA certificates; the CA certificates of other are not
        // consulted.
        var acceptedDestinationCertificates = other.getDestinationCertificates().values().stream()
                .filter(c -> hasCACertificateFor(c.getCertificate()))
                .toList();

        this.setSalt(other.getSalt());
        this.setAlgorithm(other.getAlgorithm());

        // Keyed by each certificate's own name; when two names are equal, the later one in other's
        // key order wins.
        TreeMap<String, DestinationCertificate> certificatesMap = new TreeMap<>();
        for (DestinationCertificate c : acceptedDestinationCertificates) {
            certificatesMap.put(c.getName(), c);
        }
        this.setDestinationCertificates(certificatesMap);

        // A null method map in other keeps the current methods; otherwise the map is copied, but
        // its lists are shared with other.
        if (other.getDestinationMethods() != null) {
            TreeMap<String, ArrayList<SupportedMethod>> methodsMap = new TreeMap<>();
            methodsMap.putAll(other.getDestinationMethods());
            this.setDestinationMethods(methodsMap);
        }
    }


    // Appends the CMT fingerprint if present, then the CA fingerprints in list order, then the
    // destinations, with no separators. Reordering the CA list therefore changes the code, while
    // reordering destinations does not.
    private String calculateFingerprint() throws NoSuchAlgorithmException, CertificateEncodingException {
        StringBuilder builder = new StringBuilder();
        X509Certificate cmtCertificate = this.getCmtCertificate() == null ? null : this.getCmtCertificate().getCertificate();

        if (cmtCertificate != null) {
            builder.append(CertificateUtil.fingerprintSHA1(cmtCertificate));
        }

        // Goes through the static wrapper, so failures here surface as RuntimeException, not
        // checked exceptions.
        this.getCaCertificates().forEach(caCertificate -> builder.append(fingerprintSHA1(caCertificate.getCertificate())));

        // append destination certificates sorted by name, each with its fingerprint
        getDestinationCertificates().values().stream().sorted(Comparator.comparing(DestinationCertificate::getName)).toList()
                .forEach(dc -> builder.append(dc.getName()).append('/').append(fingerprintSHA1(dc.getCertificate())));

        return builder.toString();
    }

    private boolean isSignedBy(X509Certificate certificate, X509Certificate signer) {
        try {
            certificate.verify(signer.getPublicKey());
            return true;
        }
        catch (GeneralSecurityException e) {
            return false;
        }
    }

    // Yields 64 hex characters from the 32-byte MAC; checked failures on the CMT fingerprint
    // become HashingException.
    public String getAuthenticationCode() throws HashingException {
        try {
            String fingerPrint = calculateFingerprint();
            return computeHexEncodedMac(fingerPrint, this.getSalt());
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            throw new HashingException(e);
        }
    }

    private String computeHexEncodedMac(String value, String salt) throws HashingException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            mac.init(secretKey);
            // The salt is fed before the fingerprint, and a null or blank salt is replaced by a
            // fixed default.
            mac.update(StringUtils.defaultIfBlank(salt, "_\u6565\u2283\u2121...").getBytes(StandardCharsets.UTF_8));
            byte[] hashMac = mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Hex.encodeHexString(hashMac);
        } catch (InvalidKeyException | NoSuchAlgorithmException ex) {
            throw new HashingException(ex);
        }
    }

    // Unchecked form for use inside the lambdas above.
    public static String fingerprintSHA1(X509Certificate cer) {
        try {
            return CertificateUtil.fingerprintSHA1(cer);
        } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    // With a null algorithm, the name is returned unchanged. Otherwise the salt bytes are digested
    // before the name and the digest is hex-encoded, so SHA-256 gives 64 characters.
    public static String hashDestinationName(String destinationName, String algorithm, String salt) throws NoSuchAlgorithmException {
        if (algorithm == null) {
            return destinationName;
        }
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        digest.update(salt.getBytes(StandardCharsets.UTF_8));
        byte[] hash = digest.digest(destinationName.getBytes(StandardCharsets.UTF_8));
        return Hex.encodeHexString(hash);
    }

}
