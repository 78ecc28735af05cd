/*
 * Decides whether to ask OTIS for fresh TTP information and, if so, compares it with the cached
 * active information. New destination certificates are merged into the active cache, while new CMT
 * or scoped CA certificates are stored as pending TTP information. When nothing changed, only the
 * cache timestamp is refreshed. The validity period and the CA scope filter are set through the
 * setters and read by each later `updateCache` call.
 */
package nl.dorvolio.syrira.core.util;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Set;

import nl.syrira.core.certificaterepository.CertificateCache;
import nl.syrira.core.certificaterepository.OTISClient;
import nl.syrira.core.certificaterepository.exception.XMLValidationException;
import nl.syrira.core.certificaterepository.model.CACertificateScope;
import nl.syrira.core.certificaterepository.model.TTPInformation;
import nl.syrira.core.certificaterepository.service.TTPInformationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineOtisCheck {
    private static final Logger LOGGER = LoggerFactory.getLogger(OnlineOtisCheck.class);
    /**
     * CA certificate comparisons are limited to the CMT and ROUTE scopes unless the filter is
     * replaced.
     */
    private static final Set<CACertificateScope> DEFAULT_PVM_SCOPES_FILTER =
            Set.of(CACertificateScope.CMT, CACertificateScope.ROUTE);

    /**
     * Stays 0 until `setValidityPeriod` is called, and is passed unchanged to
     * `isActiveCacheValid`.
     */
    private int validityPeriod;
    private Set<CACertificateScope> filter = DEFAULT_PVM_SCOPES_FILTER;

    /**
     * Retrieves the latest TTPInformation from OTIS and stores all needed information in the pending or active TTP information.
     * If the activeCache has a configurable grace period the activeCache will not be validated against OTIS..
     *
     * @param otisClient
     * @param certificateCache
     * @return true if any destination certificates after comparison of cached @TTPInformation and the new @TTPInformation
     */
    public boolean updateCache(OTISClient otisClient, CertificateCache certificateCache) throws CertificateException, JAXBException, IOException, TTPInformationException, XMLValidationException {

        // While the active cache counts as valid, OTIS is not contacted and nothing is changed.
        if (certificateCache.isActiveCacheValid(validityPeriod)) {
            LOGGER.info("Cache is still valid so not checking OTIS");
            return false;
        }

        TTPInformation ttpInformationFromDiskCache = certificateCache.getActiveCache();

        // Any failure of the OTIS call propagates to the caller before either cache is touched.
        TTPInformation ttpInformation = otisClient.getTTPInformation();

        if (ttpInformationFromDiskCache != null) {
            boolean hasNewDestinationCertificateAvailable = ttpInformationFromDiskCache.hasNewDestinationCertificates(ttpInformation);
            if (hasNewDestinationCertificateAvailable) {
                // The new destination certificates are copied into the existing active
                // information, which is then stored again; the whole active entry is not replaced.
                ttpInformationFromDiskCache.setNewDestinationCertificatesFrom(ttpInformation);
                certificateCache.setActiveCache(ttpInformationFromDiskCache);

                LOGGER.info("Updated the certificate cache with the new destination certificates.");
            }

            boolean hasNewPendingCertificateAvailable;
            // Both checks are kept in separate variables so the log line can name which kind of
            // certificate changed.
            boolean hasNewCMTCertificate = ttpInformationFromDiskCache.hasNewCMTCertificate(ttpInformation);
            boolean hasNewCACertificates = ttpInformationFromDiskCache.hasNewCACertificates(ttpInformation, filter);
            hasNewPendingCertificateAvailable = hasNewCMTCertificate || hasNewCACertificates;

            if (hasNewPendingCertificateAvailable) {
                LOGGER.info("Storing pending{}{}", hasNewCMTCertificate ? " CMT certificate" : "", hasNewCACertificates ? " CA certificates" : "");
                // The complete fresh information becomes the pending cache, and the active cache
                // keeps its current CMT and CA data.
                certificateCache.setPendingCache(ttpInformation);
            }

            // The timestamp is refreshed only when neither destination nor pending changes were
            // found.
            if (!hasNewDestinationCertificateAvailable && !hasNewPendingCertificateAvailable) {
                certificateCache.updateCacheTimestamp();
            }

            // Only destination changes are reported, so a pending-only change returns false.
            return hasNewDestinationCertificateAvailable;
        } else {
            // With no active cache, all fetched information goes to pending, and true is returned.
            certificateCache.setPendingCache(ttpInformation);

            return true;
        }
    }

    public void setFilter(Set<CACertificateScope> filter) {
        this.filter = filter;
    }

    public void setPvmFilterEnabled(boolean flag) {
        // Disabling the PVM filter compares CA certificates of every scope.
        filter = flag ? DEFAULT_PVM_SCOPES_FILTER : Set.of(CACertificateScope.values());
    }

    public void setValidityPeriod(int validityPeriod) {
        this.validityPeriod = validityPeriod;
    }
}
