/*
 * Tests CertificateCache's on-disk active and pending TTPInformation files in a temporary
 * directory for each test. cache() creates a new instance over the same directory each time, so
 * checks made through a fresh cache() prove a change reached disk, not just memory.
 * confirmationCode recomputes the code that isCorrectConfirmationCode and applyPendingChanges
 * accept, from the certificate fingerprints.
 */
package nl.syrira.core.certificaterepository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.xml.bind.JAXBException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import nl.syrira.core.certificaterepository.exception.CacheValidationException;
import nl.syrira.core.certificaterepository.model.TTPInformation;
import nl.syrira.testsupport.TestCertificates;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateCacheTest {
    @TempDir
    Path dir;

    private CertificateCache cache() {
        CertificateCache cache = new CertificateCache();
        cache.setCertificateCacheDirectory(dir.toString());
        return cache;
    }

    @Test
    void activeCacheIsWrittenAndReadBackGuardedByItsHash() throws Exception {
        X509Certificate ca = TestCertificates.ca("CN=CA", TestCertificates.keyPair());
        // Written by one instance and read by another, so the assertion below reads from the file.
        cache().setActiveCache(TtpTestSupport.ttp(ca, ca, "dest", ca));
        CertificateCache cache = cache();
        assertEquals(ca, cache.getActiveCache().getDestinationCertificates().get("dest").getCertificate());
        assertTrue(cache.isActiveCacheValid(60));
        // invalidateCache is seen by a fresh instance as invalid, and updateCacheTimestamp makes
        // it valid again, with 60 passed both times.
        cache.invalidateCache();
        assertFalse(cache().isActiveCacheValid(60));
        cache.updateCacheTimestamp();
        assertTrue(cache().isActiveCacheValid(60));

        Path file = dir.resolve("ActiveTTPInformationCache.xml");
        // Changing content without updating its hash must make reading fail.
        Files.writeString(file, Files.readString(file).replace(">dest<", ">other<"));
        assertThrows(CacheValidationException.class, () -> cache().getActiveCache());

        cache().setActiveCache(TtpTestSupport.ttp(ca, ca, "caf\u00e9", ca));
        // The file is re-encoded in ISO-8859-1 with a matching declaration and still validates, so
        // the hash check does not depend on the file's byte encoding.
        Files.writeString(file, Files.readString(file).replace("UTF-8", "ISO-8859-1"), StandardCharsets.ISO_8859_1);
        assertEquals(ca, cache().getActiveCache().getDestinationCertificates().get("caf\u00e9").getCertificate());
    }

    @Test
    void pendingChangesApplyOnlyWithTheConfirmationCode() throws Exception {
        X509Certificate ca = TestCertificates.ca("CN=CA", TestCertificates.keyPair());
        X509Certificate cmt = TestCertificates.ca("CN=CMT", TestCertificates.keyPair());
        CertificateCache cache = cache();
        cache.setActiveCache(TtpTestSupport.ttp(ca, ca, "dest", ca));
        cache.setPendingCache(TtpTestSupport.ttp(ca, ca, "dest", ca));
        // 32 is the number of bits compared, matching the 8 hex characters confirmationCode
        // returns.
        assertTrue(cache.isCorrectConfirmationCode(confirmationCode(ca, ca), 32));
        cache.setPendingCache(TtpTestSupport.ttp(cmt, ca, "dest", ca));
        assertTrue(cache.hasPendingChanges());
        String code = confirmationCode(cmt, ca);
        assertTrue(cache.isCorrectConfirmationCode(code, 32));
        assertFalse(cache.isCorrectConfirmationCode("00000000", 32));

        // A wrong code leaves the pending changes in place.
        cache.applyPendingChanges("00000000");
        assertTrue(cache().hasPendingChanges());
        cache.applyPendingChanges(code);
        assertFalse(cache().hasPendingChanges());
        assertEquals(cmt, cache().getActiveCache().getCmtCertificate().getCertificate());

        // After reset, the pending set has ca as CMT again, so the old code, computed with cmt, no
        // longer matches and nothing is applied.
        cache.reset();
        cache().setPendingCache(TtpTestSupport.ttp(ca, ca, "dest", ca));
        cache.applyPendingChanges(code);
        assertTrue(cache().hasPendingChanges());
    }

    @Test
    void informationWithoutCmtCertificateIsConfirmedAndStored() throws Exception {
        X509Certificate ca = TestCertificates.ca("CN=CA", TestCertificates.keyPair());
        TTPInformation noCmt = TtpTestSupport.ttp(ca, ca, "dest", ca);
        noCmt.setCmtCertificate(null);
        CertificateCache cache = cache();
        cache.setPendingCache(noCmt);
        // Without a CMT certificate the code covers only the CA fingerprints.
        cache.applyPendingChanges(confirmationCode(ca));
        assertNull(cache().getActiveCache().getCmtCertificate());
        assertTrue(TtpTestSupport.ttp(ca, ca, "dest", ca).hasNewCMTCertificate(noCmt));
    }

    @Test
    void applyPendingChangesKeepsThePendingFileWhenTheActiveFileCannotBeWritten() throws Exception {
        X509Certificate ca = TestCertificates.ca("CN=CA", TestCertificates.keyPair());
        CertificateCache cache = cache();
        cache.setPendingCache(TtpTestSupport.ttp(ca, ca, "dest", ca));
        // A non-empty directory sits where the active file belongs, so writing it fails; the
        // pending file must survive that failure.
        Files.createDirectories(dir.resolve("ActiveTTPInformationCache.xml/blocked"));
        assertThrows(JAXBException.class, () -> cache.applyPendingChanges(confirmationCode(ca, ca)));
        assertTrue(cache().hasPendingChanges());
    }

    /** The leading 32 bits of the SHA-256 digest of the fingerprints, CMT first, then the CAs. */
    private static String confirmationCode(X509Certificate... certificates) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (X509Certificate certificate : certificates) {
            // Each SHA-1 fingerprint is stripped of spaces and colons and read as a positive
            // BigInteger. Its toByteArray form, which may add a leading zero byte or lose leading
            // zeros, is what gets hashed.
            digest.update(new BigInteger(TTPInformation.fingerprintSHA1(certificate).replaceAll("[ :]", ""), 16).toByteArray());
        }
        // Eight hex characters give the leading 32 bits.
        return Hex.encodeHexString(digest.digest()).substring(0, 8);
    }
}
