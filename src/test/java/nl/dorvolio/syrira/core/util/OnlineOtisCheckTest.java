/*
 * Drives OnlineOtisCheck.updateCache against an OtisStub and watches how a CertificateCache
 * changes. A new destination certificate is taken into the active cache at once. A new CA only
 * leaves pending changes.
 */
package nl.dorvolio.syrira.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import nl.syrira.core.certificaterepository.CertificateCache;
import nl.syrira.core.certificaterepository.OTISClient;
import nl.syrira.core.certificaterepository.TtpTestSupport;
import nl.syrira.stubs.OtisStub;
import nl.syrira.testsupport.TestCertificates;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnlineOtisCheckTest {

    @Test
    void updateCacheTakesDestinationsAtOnceAndNewCertificateAuthoritiesAsPending(@TempDir Path dir) throws Exception {
        KeyPair keys = TestCertificates.keyPair();
        X509Certificate ca = TestCertificates.ca("CN=CA", keys);
        X509Certificate newDestination = TestCertificates.issue("CN=Dest", keys.getPublic()).by(ca, keys.getPrivate()).build();
        X509Certificate newCa = TestCertificates.ca("CN=New CA", TestCertificates.keyPair());
        CertificateCache cache = new CertificateCache();
        cache.setCertificateCacheDirectory(dir.toString());
        // Seeds the active cache from test support, built with ca and a destination named dest.
        cache.setActiveCache(TtpTestSupport.ttp(ca, ca, "dest", ca));
        OnlineOtisCheck check = new OnlineOtisCheck();

        try (OtisStub otis = new OtisStub("secret")) {
            OTISClient client = TtpTestSupport.otisClient(otis.url(), "secret");
            otis.cmt = ca;
            otis.cas.put(ca, "route,cmt,sender");
            otis.destinations.put("dest", newDestination);
            // First run: the returned true goes with the destination being replaced in the active
            // cache, and nothing is pending.
            assertTrue(check.updateCache(client, cache));
            assertEquals(newDestination, cache.getActiveCache().getDestinationCertificates().get("dest").getCertificate());
            assertFalse(cache.hasPendingChanges());

            // An added CA makes updateCache return false and leaves a pending change. The active
            // CA set still holds one certificate.
            otis.cas.put(newCa, "CMT");
            assertFalse(check.updateCache(client, cache));
            assertTrue(cache.hasPendingChanges());
            assertEquals(1, cache.getActiveCache().getCaCertificates().size());

            // With the stub closed and a validity period of 60 set, the update returns false.
            otis.close();
            check.setValidityPeriod(60);
            assertFalse(check.updateCache(client, cache));
        }
    }
}
