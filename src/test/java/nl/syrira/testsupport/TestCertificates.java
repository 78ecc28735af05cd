/*
 * Makes RSA key pairs and X.509 certificates with BouncyCastle for tests. A certificate is
 * described on an Issue builder created for a subject DN and public key, and build turns it into a
 * certificate signed with SHA256withRSA by the key given to by. ca is the shortcut that sets the
 * CA flag and signs with the subject's own key. Creation failures come back as
 * IllegalStateException, so callers need not handle checked exceptions.
 */
package nl.syrira.testsupport;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test certificates made with BouncyCastle: key pairs, a CA, and certificates that a CA issues,
 * optionally naming a CRL distribution point and an OCSP responder.
 */
public final class TestCertificates {
    /**
     * Serials start at the class-load time in milliseconds and grow by one per builder, so
     * certificates made in one run get distinct serials; the atomic counter keeps that so across
     * threads.
     */
    private static final AtomicLong SERIALS = new AtomicLong(System.currentTimeMillis());

    private TestCertificates() {
    }

    /**
     * 2048-bit RSA, matching the SHA256withRSA signature that build always uses.
     */
    public static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A self-signed CA certificate, valid from yesterday for ten years. */
    public static X509Certificate ca(String dn, KeyPair keys) {
        // by(null, ...) makes the subject name its own issuer, and the key pair's private key
        // signs.
        return issue(dn, keys.getPublic()).ca().by(null, keys.getPrivate()).build();
    }

    public static Issue issue(String dn, PublicKey key) {
        return new Issue(dn, key);
    }

    /** Builder of one certificate. */
    public static final class Issue {
        private final String dn;
        private final PublicKey key;
        private X509Certificate issuer;
        private PrivateKey issuerKey;
        /**
         * Default validity is fixed when the builder is created: from one day before until 3650
         * days after.
         */
        private Instant notBefore = Instant.now().minus(Duration.ofDays(1));
        private Instant notAfter = Instant.now().plus(Duration.ofDays(3650));
        /**
         * Each new builder takes the next serial, even when serial() later replaces it.
         */
        private BigInteger serial = BigInteger.valueOf(SERIALS.incrementAndGet());
        private boolean ca;
        private String crlUrl;
        private String ocspUrl;

        private Issue(String dn, PublicKey key) {
            this.dn = dn;
            this.key = key;
        }

        /** Signed by this issuer; a null issuer certificate makes it self-signed. */
        public Issue by(X509Certificate issuer, PrivateKey issuerKey) {
            this.issuer = issuer;
            this.issuerKey = issuerKey;
            return this;
        }

        public Issue validity(Instant notBefore, Instant notAfter) {
            this.notBefore = notBefore;
            this.notAfter = notAfter;
            return this;
        }

        public Issue serial(BigInteger serial) {
            this.serial = serial;
            return this;
        }

        public Issue ca() {
            this.ca = true;
            return this;
        }

        public Issue crl(String url) {
            this.crlUrl = url;
            return this;
        }

        public Issue ocsp(String url) {
            this.ocspUrl = url;
            return this;
        }

        public X509Certificate build() {
            try {
                // With no issuer the subject DN is also the issuer name; otherwise the issuer's
                // subject is taken from its encoded form, so the name matches that certificate's
                // subject as encoded.
                X500Name issuerName = issuer == null ? new X500Name(dn) : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
                X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName, serial,
                        Date.from(notBefore), Date.from(notAfter), new X500Name(dn), key);
                // Basic constraints are critical, and the ca flag decides whether the certificate
                // may act as a CA.
                builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
                // CA certificates may sign certificates and CRLs plus digital signatures; others
                // may sign and be used for key and data encipherment. Key usage is critical too.
                builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca
                        ? KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature
                        : KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
                // One distribution point whose full name is the single CRL URI, with no reasons or
                // CRL issuer, marked non-critical.
                if (crlUrl != null) {
                    GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
                    builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                            new DistributionPoint(new DistributionPointName(names), null, null)}));
                }
                // Names one OCSP responder URI, non-critical, and is left out when no URL was set.
                if (ocspUrl != null) {
                    builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                            new AccessDescription(AccessDescription.id_ad_ocsp,
                                    new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl))));
                }
                // Signs with the key given to by; a builder whose by was never called has a null
                // key, and the resulting failure comes back as IllegalStateException.
                return new JcaX509CertificateConverter().getCertificate(
                        builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
