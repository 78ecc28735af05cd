/*
 * Tests RepositoryCertificateChecker's statuses (valid, expired, not yet valid, invalid signature,
 * revoked by CRL or OCSP), OCSPCheckerPKIXImpl on its own and LazyOtisCertificateChecker. One key
 * pair signs the CA, every certificate from issue() and, through the shared revocation stub, its
 * CRLs and OCSP answers. "Forged" and "stranger" certificates name that CA but are signed with a
 * fresh key. The revocation stub lives for the whole class, and its revoked set only grows between
 * tests. stop() clears the revocation-related system and security properties so they do not carry
 * into other test classes.
 */
package nl.syrira.core.certificatechecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Set;

import nl.syrira.core.certificatechecker.CertificateChecker.Status;
import nl.syrira.core.certificaterepository.CertificateRepositoryImpl;
import nl.syrira.core.certificaterepository.TtpTestSupport;
import nl.syrira.core.util.http.HttpProxyClient;
import nl.syrira.core.util.securityutil.CertificateRevocationSupport;
import nl.syrira.stubs.CrlDistributionPointStub;
import nl.syrira.stubs.OcspResponderStub;
import nl.syrira.stubs.OtisStub;
import nl.syrira.testsupport.TestCertificates;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateCheckerTest {
    private static final KeyPair KEYS = TestCertificates.keyPair();
    /**
     * The CA is self-issued with KEYS, so the same private key signs both it and everything it
     * issues.
     */
    private static final X509Certificate CA = TestCertificates.ca("CN=Test CA", KEYS);
    /** The CA's OCSP responder and CRL distribution point. */
    private static OcspResponderStub revocation;

    @BeforeAll
    static void start() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        // The stub signs its OCSP responses and CRLs with the CA key, so the checker accepts them.
        revocation = new OcspResponderStub(CA, KEYS.getPrivate());
        new CertificateRevocationSupport().afterPropertiesSet();
    }

    @AfterAll
    static void stop() {
        revocation.close();
        System.clearProperty("com.sun.net.ssl.checkRevocation");
        System.clearProperty("com.sun.security.enableCRLDP");
        Security.setProperty("ocsp.enable", "false");
    }

    private static TestCertificates.Issue issue(String dn) {
        return TestCertificates.issue(dn, KEYS.getPublic()).by(CA, KEYS.getPrivate());
    }

    /**
     * The repository holds CA in every role, with one destination "dest", so any certificate from
     * issue() has a known issuer.
     */
    private static RepositoryCertificateChecker checker() {
        RepositoryCertificateChecker checker = new RepositoryCertificateChecker();
        checker.setCertificateRepository(new CertificateRepositoryImpl(TtpTestSupport.ttp(CA, CA, "dest", CA), null));
        return checker;
    }

    @Test
    void validateChecksValidityAndTheSignatureOfTheRepositoryCa() {
        RepositoryCertificateChecker checker = checker();
        Instant now = Instant.now();
        Duration day = Duration.ofDays(1);
        assertEquals(Status.VALID, checker.validate(issue("CN=Good").build()));
        assertEquals(Status.EXPIRED, checker.validate(issue("CN=Old").validity(now.minus(day.multipliedBy(9)), now.minus(day)).build()));
        assertEquals(Status.NOTYETVALID, checker.validate(issue("CN=New").validity(now.plus(day), now.plus(day.multipliedBy(9))).build()));
        // Names the CA as issuer but is signed by a new key, so the signature check against the
        // repository CA fails.
        X509Certificate forged = TestCertificates.issue("CN=Forged", KEYS.getPublic()).by(CA, TestCertificates.keyPair().getPrivate()).build();
        assertEquals(Status.INVALID, checker.validate(forged));
    }

    @Test
    void validateFindsRevokedCertificatesInTheCrlAlsoThroughTheHttpClient() {
        X509Certificate good = issue("CN=Good").crl(revocation.crlUrl()).build();
        X509Certificate revoked = issue("CN=Revoked").crl(revocation.crlUrl()).build();
        revocation.revoked.add(revoked.getSerialNumber());
        RepositoryCertificateChecker checker = checker();
        assertEquals(Status.VALID, checker.validate(good));
        assertEquals(Status.REVOKED_CRL, checker.validate(revoked));
        // The same revoked status must come back when the CRL is fetched through HttpProxyClient
        // instead of the default path.
        checker.setHttpClient(new HttpProxyClient());
        assertEquals(Status.REVOKED_CRL, checker.validate(revoked));
    }

    @Test
    void validateIgnoresACrlNotSignedByTheCa() throws IOException {
        // This CRL lists the certificate but is signed with a foreign key, so the checker must
        // ignore it and report VALID.
        try (CrlDistributionPointStub other = new CrlDistributionPointStub(CA, TestCertificates.keyPair().getPrivate())) {
            X509Certificate good = issue("CN=Good").crl(other.crlUrl()).build();
            other.revoked.add(good.getSerialNumber());
            assertEquals(Status.VALID, checker().validate(good));
        }
    }

    @Test
    void validateLoadsTheCrlAgainOnceItsNextUpdateHasPassed() throws IOException {
        try (CrlDistributionPointStub crl = new CrlDistributionPointStub(CA, KEYS.getPrivate())) {
            // A negative nextUpdateIn makes each served CRL already stale, so the second validate
            // downloads again and sees the revocation added after the first call.
            crl.nextUpdateIn = -1000;
            X509Certificate later = issue("CN=Revoked later").crl(crl.crlUrl()).build();
            RepositoryCertificateChecker checker = checker();
            assertEquals(Status.VALID, checker.validate(later));
            crl.revoked.add(later.getSerialNumber());
            assertEquals(Status.REVOKED_CRL, checker.validate(later));
        }
    }

    @Test
    void validateLoadsTheCrlAgainAfterAFailedDownload() throws IOException {
        try (CrlDistributionPointStub crl = new CrlDistributionPointStub(CA, KEYS.getPrivate())) {
            // The first download fails and its result is deliberately not checked; the second call
            // must fetch again rather than keep the failure.
            crl.failures = 1;
            X509Certificate revoked = issue("CN=Revoked").crl(crl.crlUrl()).build();
            crl.revoked.add(revoked.getSerialNumber());
            RepositoryCertificateChecker checker = checker();
            checker.validate(revoked);
            assertEquals(Status.REVOKED_CRL, checker.validate(revoked));
        }
    }

    @Test
    void validateFindsRevokedCertificatesThroughOcsp() {
        X509Certificate revoked = issue("CN=Revoked").ocsp(revocation.ocspUrl()).build();
        revocation.revoked.add(revoked.getSerialNumber());
        RepositoryCertificateChecker checker = checker();
        // Revocation by OCSP only shows up once an OCSP checker is set; the certificate carries no
        // CRL URL.
        checker.setOcspChecker(new OCSPCheckerPKIXImpl());
        assertEquals(Status.REVOKED_OCSP, checker.validate(revoked));
    }

    @Test
    void pkixCheckAsksTheOcspResponderAndFallsBackToTheCrl() throws Exception {
        Set<TrustAnchor> anchors = Set.of(new TrustAnchor(CA, null));
        // A good certificate with an OCSP URL passes. The revoked one carries only a CRL URL, so
        // its rejection must come from the CRL fallback.
        assertTrue(new OCSPCheckerPKIXImpl().validate(issue("CN=Good").ocsp(revocation.ocspUrl()).build(), anchors));
        X509Certificate revoked = issue("CN=Revoked").crl(revocation.crlUrl()).build();
        revocation.revoked.add(revoked.getSerialNumber());
        assertFalse(new OCSPCheckerPKIXImpl().validate(revoked, anchors));
    }

    @Test
    void lazyCheckerStartsFromTheShippedCertificatesAndSyncsWithOtisForAnUnknownIssuer(@TempDir Path dir) throws IOException {
        KeyPair otherKeys = TestCertificates.keyPair();
        X509Certificate otherCa = TestCertificates.ca("CN=Other CA", otherKeys);
        X509Certificate fromOther = TestCertificates.issue("CN=Other", otherKeys.getPublic()).by(otherCa, otherKeys.getPrivate()).build();
        try (OtisStub otis = new OtisStub("secret")) {
            // Order matters: the shipped certificates are built from otis.xml() while only CA is
            // listed. otherCa is added afterwards, so it becomes known only by syncing with OTIS.
            otis.cmt = CA;
            otis.cas.put(CA, "ROUTE");
            LazyOtisCertificateChecker lazy = new LazyOtisCertificateChecker();
            lazy.setShippedCertificates(TtpTestSupport.shipped(dir.resolve("shipped.xml"), otis.xml()));
            otis.cas.put(otherCa, "ROUTE");
            lazy.setOtisClient(TtpTestSupport.otisClient(otis.url(), "secret"));
            CertificateRepositoryImpl repository = new CertificateRepositoryImpl();
            RepositoryCertificateChecker delegate = new RepositoryCertificateChecker();
            delegate.setCertificateRepository(repository);
            lazy.setCertificateRepository(repository);
            lazy.setDelegate(delegate);

            assertEquals(Status.VALID, lazy.validate(issue("CN=Good").build()));
            // The delegate's repository does not know otherCa; the lazy checker does, after
            // syncing.
            assertFalse(delegate.isApplicable(fromOther));
            assertTrue(lazy.isApplicable(fromOther));
            // A certificate claiming CA as issuer but signed with a foreign key stays inapplicable
            // even after a sync.
            assertFalse(lazy.isApplicable(TestCertificates.issue("CN=Stranger", KEYS.getPublic()).by(CA, TestCertificates.keyPair().getPrivate()).build()));
        }
    }
}
