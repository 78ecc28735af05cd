/*
 * Keeps two XML copies of TTPInformation under a configured directory: an active one and a pending
 * one. Each copy is read from disk on first access and kept in memory until reset. Writes go to a
 * temp file that is then moved over the cache file. A pending copy is promoted to active only when
 * a confirmation code matches a prefix of a digest taken over the pending certificates'
 * fingerprints. The active copy counts as valid while its write timestamp plus a period in minutes
 * lies in the future. Cache files are resolved against the directory given to
 * setCertificateCacheDirectory, so set it before any read or write.
 */
package nl.syrira.core.certificaterepository;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.syrira.core.certificaterepository.exception.CacheValidationException;
import nl.syrira.core.certificaterepository.model.TTPInformation;
import nl.syrira.core.certificaterepository.service.JAXBService;
import nl.syrira.core.util.FileTimestampVerifier;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateCache {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateCache.class);

    /**
     * Both file names are relative to certificateCacheDirectory and can be replaced through their
     * setters.
     */
    private String activeCacheFile = "ActiveTTPInformationCache.xml";
    private String pendingCacheFile = "PendingTTPInformationCache.xml";
    private String certificateCacheDirectory;
    /**
     * Null means either not loaded yet or no file on disk; in the second case every getActiveCache
     * call reads the disk again.
     */
    private TTPInformation activeCache = null;
    private TTPInformation pendingCache = null;
    /**
     * Derived from pendingCache and cleared whenever the pending copy is set, loaded or absent, so
     * it never outlives the data it was built from.
     */
    private FingerprintHashChecker fingerprintHashChecker;
    /**
     * FingerprintHashChecker accepts more than minBits - 8 matching bits, and it counts matches in
     * whole bytes. With 32 a code must match 4 bytes: 8 hex digits give 32 > 24 and pass, while 6
     * give 24 and fail.
     */
    private int minBits = 32;

    public void reset() {
        activeCache = null;
        pendingCache = null;
    }

    public TTPInformation getActiveCache() throws JAXBException {
        if (activeCache == null) {
            activeCache = getCache(activeCacheFile);
        }
        return activeCache;
    }

    /**
     * Example: stamped at 10:00 with validityPeriod 60 gives valid until 11:00, so at 10:59 it is
     * true and at 11:00 false. A missing cache file gives false.
     */
    public boolean isActiveCacheValid(int validityPeriod) throws JAXBException {
        TTPInformation ttpInformation = getActiveCache();
        if (ttpInformation != null){
            Instant timestampValidity = ttpInformation.getTimestamp().plus(validityPeriod, ChronoUnit.MINUTES);
            Instant instant = Instant.now();
            if (timestampValidity.isAfter(instant)) {
                // Converted to the system zone only for the log line; the comparison itself stays
                // on Instants.
                LocalDateTime localDateTime = timestampValidity.atZone(ZoneId.systemDefault()).toLocalDateTime();
                LOGGER.info("Cache is still valid until: {}", localDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
                return true;
            }
        }
        return false;
    }

    /**
     * The field is replaced only after setCache returns, so a failed write keeps the previous
     * in-memory copy. The passed object's timestamp is changed all the same.
     */
    public void setActiveCache(TTPInformation ttpInformation) throws JAXBException {
        ttpInformation.setTimestamp(Instant.now());
        setCache(ttpInformation, activeCacheFile);
        activeCache = ttpInformation;
    }

    public TTPInformation getPendingCache() throws JAXBException {
        if (pendingCache == null) {
            // Cleared before loading so the checker is rebuilt from the freshly read certificates.
            fingerprintHashChecker = null;
            pendingCache = getCache(pendingCacheFile);
        }
        return pendingCache;
    }

    public void setPendingCache(TTPInformation ttpInformation) throws JAXBException {
        ttpInformation.setTimestamp(Instant.now());
        setCache(ttpInformation, pendingCacheFile);
        pendingCache = ttpInformation;
        fingerprintHashChecker = null;
    }

    /**
     * Promotion restamps the pending data with the current time, because setActiveCache stamps it.
     * A wrong code or no pending data changes nothing and gives the caller no signal.
     */
    public void applyPendingChanges(String confirmationCode) throws JAXBException {
        TTPInformation pendingTTPInformationOnDiskCache = getPendingCache();
        // getPendingCache runs first because isCorrectConfirmationCode only looks at the in-memory
        // pending copy and would reject any code if nothing were loaded.
        if (pendingTTPInformationOnDiskCache != null && isCorrectConfirmationCode(confirmationCode, minBits)) {
            setActiveCache(pendingTTPInformationOnDiskCache);
            boolean pendingSuccess = FileUtils.deleteQuietly(FileUtils.getFile(certificateCacheDirectory, pendingCacheFile));
            // If the delete fails, pendingCache stays set, so hasPendingChanges keeps reporting
            // true although the same data is now active.
            if (pendingSuccess) {
                pendingCache = null;
                LOGGER.info("Pending cacheFile: {} was successfully deleted!", pendingCacheFile);
            } else {
                LOGGER.info("Pending cacheFile: {} was not successfully deleted!", pendingCacheFile);
            }
        }
    }

    /**
     * A read failure counts as no pending changes.
     */
    public boolean hasPendingChanges() {
        try {
            return getPendingCache() != null;
        } catch (JAXBException e) {
            return false;
        }
    }

    /**
     * The CMT fingerprint, if any, goes first and the CA fingerprints follow in list order. The
     * checker hashes them as one stream, so changing this order changes every digest. The checker
     * is dropped whenever no pending cache is held in memory and whenever one is set or loaded.
     */
    private FingerprintHashChecker getFingerprintHashChecker() {
        if (pendingCache == null) {
            fingerprintHashChecker = null;
            return null;
        } else if (fingerprintHashChecker == null) {
            List<String> fps = new ArrayList<>();
            if (pendingCache.getCmtCertificate() != null) {
                fps.add(TTPInformation.fingerprintSHA1(pendingCache.getCmtCertificate().getCertificate()));
            }
            pendingCache.getCaCertificates().forEach(ca -> fps.add(TTPInformation.fingerprintSHA1(ca.getCertificate())));
            fingerprintHashChecker = new FingerprintHashChecker(fps);
        }
        return fingerprintHashChecker;
    }

    /**
     * Returns false when no pending copy is in memory; it does not read the pending file itself.
     */
    public boolean isCorrectConfirmationCode(String code, int minBits) {
        FingerprintHashChecker checker = getFingerprintHashChecker();
        return checker != null && checker.isCorrectConfirmationCode(code, minBits);
    }

    /**
     * The in-memory object is the same instance, so its timestamp is backdated too. A
     * validityPeriod below 30 days (43200 minutes) then fails at once; a longer one does not.
     */
    public void invalidateCache() throws JAXBException {
        TTPInformation ttpInformationFromDiskCache = getActiveCache();
        if (ttpInformationFromDiskCache == null) return;
        // setCache is used instead of setActiveCache, because the latter would overwrite this
        // timestamp with the current time.
        ttpInformationFromDiskCache.setTimestamp(Instant.now().minus(30, ChronoUnit.DAYS));
        setCache(ttpInformationFromDiskCache, activeCacheFile);
        LOGGER.info("Cache invalidated, forcing a refresh when the application is restarted.");
    }

    /**
     * Rewrites the active copy unchanged except for a new timestamp, which restarts its validity
     * period.
     */
    public void updateCacheTimestamp() throws JAXBException {
        TTPInformation ttpInformationFromDiskCache = getActiveCache();
        if (ttpInformationFromDiskCache == null) return;
        setActiveCache(ttpInformationFromDiskCache);
    }

    /**
     * The file is rejected as a whole when its stored validation hash differs from the
     * authentication code of the loaded object. setCache stores that code as the hash. Only a
     * missing file yields null.
     */
    private synchronized TTPInformation getCache(String cacheFile) throws JAXBException, CacheValidationException {
        try {
            JAXBService jaxbService = new JAXBService(new File(certificateCacheDirectory, cacheFile));
            TTPInformation ttpInformation = jaxbService.convertXMLFileToTTPInformationObject();

            String authenticationCode = ttpInformation.getAuthenticationCode();
            if (!authenticationCode.equals(ttpInformation.getValidationHash())) {
                throw new CacheValidationException("Cache is not valid: validation hash mismatch");
            } else {
                return ttpInformation;
            }
        } catch (FileNotFoundException e) {
            LOGGER.debug("Cache file '{}' could not be found.", cacheFile);
            return null;
        }
    }

    /**
     * Stores the current authentication code as validation hash, so getCache accepts the file
     * later. The temp file is created in the target directory, so the move stays on one file
     * system. A half-written XML is therefore not left at the cache path. On an IOException the
     * temp file is removed and a JAXBException thrown, so callers do not take the write as done.
     */
    private synchronized void setCache(TTPInformation ttpInformation, String cacheFile) throws JAXBException {

        String validationHash = ttpInformation.getAuthenticationCode();
        ttpInformation.setValidationHash(validationHash);

        File realCacheFile = new File(certificateCacheDirectory, cacheFile);
        File tempFile = null;

        try {
            // write to temporary file
            tempFile = File.createTempFile(".tmp-cc-", ".xml", realCacheFile.getParentFile());
            JAXBService jaxbService = new JAXBService(tempFile);
            jaxbService.convertTTPInformationObjectToXMLFile(ttpInformation);
            // safely move the temporary file in place
            safelyReplace(tempFile, realCacheFile);
        } catch (IOException ioe) {
            LOGGER.error("What!?", ioe);
            if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                LOGGER.error("Couldn't delete temporary file {}", tempFile);
            }
            throw new JAXBException("Could not write cache file " + realCacheFile, ioe);
        }

        // Runs only after a successful move, since an IOException leaves the method before this
        // line.
        logTimestampDeviation(realCacheFile);
    }

    /**
     * Logs at debug when the file's timestamp lies within one minute of the current time and says
     * nothing otherwise. Runtime errors become a warning, so this check can never fail a write.
     */
    private void logTimestampDeviation(File realCacheFile) {
        try {
            FileTimestampVerifier verifier = new FileTimestampVerifier(realCacheFile, 1, TimeUnit.MINUTES);

            if (verifier.isAroundNow())
                LOGGER.debug("Filesystem timestamp for {} verified to be accurate.", realCacheFile);
        } catch (RuntimeException rte) {
            LOGGER.warn("Exception while checking timestamp for  file {}: {}", realCacheFile, rte.getMessage());
        }
    }

    private void safelyReplace(File src, File dest) throws IOException {
        Files.move(src.toPath(),
                dest.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Looks only at whether the active file exists; the in-memory copies, the pending file and
     * validity are not considered.
     */
    public boolean isEmpty() {
        File cacheFile = new File(certificateCacheDirectory, activeCacheFile);
        return !cacheFile.exists();
    }

    public void setActiveCacheFile(String activeCacheFile) {
        this.activeCacheFile = activeCacheFile;
    }

    public void setPendingCacheFile(String pendingCacheFile) {
        this.pendingCacheFile = pendingCacheFile;
    }

    public void setCertificateCacheDirectory(String certificateCacheDirectory) {
        this.certificateCacheDirectory = certificateCacheDirectory;
    }

    /**
     * Used only by applyPendingChanges; callers of isCorrectConfirmationCode pass their own value.
     */
    public void setMinimumBitsRequired(int minBits) {
        this.minBits = minBits;
    }
}
