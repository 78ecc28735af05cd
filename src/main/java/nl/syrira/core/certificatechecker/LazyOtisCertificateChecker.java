package nl.syrira.core.certificatechecker;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import nl.syrira.core.certificaterepository.CertificateRepository;
import nl.syrira.core.certificaterepository.OTISClient;
import nl.syrira.core.certificaterepository.ShippedCertificates;
import nl.syrira.core.certificaterepository.model.TTPInformation;
import nl.syrira.core.certificaterepository.service.TTPInformationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Certificate checker wrapping a delegate checker which obtains updated Ttp Information using OTIS lazily.</p>
 */
public class LazyOtisCertificateChecker implements CertificateChecker
{
    private static final Logger LOGGER = LoggerFactory.getLogger(LazyOtisCertificateChecker.class);

    private CertificateChecker delegate;
    private OTISClient otisClient;
    private CertificateRepository certificateRepository;
    private ShippedCertificates shippedCertificates;

    /**
     * Both flags are read without the lock as a fast path and written only inside the synchronized
     * methods.
     */
    private volatile boolean isInitialized = false;
    private volatile boolean isSyncWithServer = false;

    /**
     * Initialize the repository <em>once</em> with the shipped version.
     */
    private synchronized void initializeRepository()
    {
        // Checked again under the lock because callers test the flag before taking the lock.
        if (isInitialized)
        {
            return;
        }
        try
        {
            TTPInformation shipped = shippedCertificates.getShippedTTPInformation();
            certificateRepository.setShippedTTPInformation(shipped);
            // The shipped information serves as the current information until OTIS replaces it.
            certificateRepository.setTTPInformation(shipped);
            // Set only on success, so a failed load is tried again on the next call.
            isInitialized = true;
        }
        catch (JAXBException | IOException e)
        {
            LOGGER.warn("Failed to load shipped certificates: {}", e.getMessage());
        }
    }

    /**
     * <p>Synchronize repository one time with response of TtpInformation from remote server using OTIS.</p>
     *
     * @return synchronization result
     */
    private synchronized boolean synchronizeRepositoryWithServerOnce()
    {
        // Without a client the flag never becomes true, so every later miss reaches this method
        // again and only logs a skip.
        if (!isSyncWithServer && otisClient != null)
        {
            LOGGER.debug("Obtaining OTIS...");
            try
            {
                TTPInformation serverResponse = otisClient.getTTPInformation();
                certificateRepository.setTTPInformation(serverResponse);
                return true;
            }
            catch (JAXBException | IOException | CertificateException | TTPInformationException e)
            {
                LOGGER.warn("Failed to update certificates using OTIS: {}", e.getMessage());
                return false;
            }
            finally
            {
                // Set even when the request fails, so each instance makes at most one OTIS attempt
                // and a failure is not retried.
                isSyncWithServer = true;
            }
        }
        else
        {
            LOGGER.debug("Skipping OTIS." + (isSyncWithServer ? " Already sync with server." : ""));
            return false;
        }
    }

    /**
     * <p>Returns if certificate is supported by this checker instance. If the delegate does not support the
     * certificate and the repository was not yet synchronized with the server, a synchronization is attempted
     * and the delegate is asked again; otherwise the delegate's answer is returned.</p>
     *
     * @param certificate supported certificate
     * @return boolean isSupported
     */
    @Override
    public boolean isApplicable(X509Certificate certificate)
    {
        if (!isInitialized)
        {
            initializeRepository();
        }
        // Snapshot taken before the delegate call; a sync started by another thread in the
        // meantime still leads to asking the delegate again below.
        boolean wasSync = isSyncWithServer;
        boolean applicable = delegate.isApplicable(certificate);
        if (!applicable && !wasSync)
        {
            LOGGER.debug("Updating certificate repository while not sync with server and "
                         + (otisClient == null ? "not " : "") + "having a client available.");
            synchronizeRepositoryWithServerOnce();
            // Tests the flag rather than the return value, so a failed attempt also re-asks the
            // delegate against the unchanged repository.
            if (isSyncWithServer)
            {
                return delegate.isApplicable(certificate);
            }
        }
        // Also reached when no sync happened, for example with no OTIS client.
        return applicable;
    }

    @Override
    public CertificateChecker.Status validate(X509Certificate certificate)
    {
        if (!isInitialized)
        {
            initializeRepository();
        }
        boolean wasSync = isSyncWithServer;
        CertificateChecker.Status status = delegate.validate(certificate);
        // Only INVALID triggers a sync; EXPIRED, REVOKED and other statuses are returned as the
        // delegate gave them.
        if (CertificateChecker.Status.INVALID.equals(status) && !wasSync)
        {
            LOGGER.debug("Updating certificate repository while not sync with server and "
                         + (otisClient == null ? "not " : "") + "having a client available.");
            synchronizeRepositoryWithServerOnce();
            if (isSyncWithServer)
            {
                status = delegate.validate(certificate);
            }
        }

        return status;
    }

    public void setDelegate(CertificateChecker delegate)
    {
        this.delegate = delegate;
    }

    public void setOtisClient(OTISClient otisClient)
    {
        this.otisClient = otisClient;
    }

    public void setCertificateRepository(CertificateRepository certificateRepository)
    {
        this.certificateRepository = certificateRepository;
    }

    public void setShippedCertificates(ShippedCertificates shippedCertificates)
    {
        this.shippedCertificates = shippedCertificates;
    }
}
