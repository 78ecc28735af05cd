/*
 * Validates certificates against the CA certificates held in a CertificateRepository. CAs whose
 * scope does not overlap the selection filter are skipped. For each remaining CA, a delegate is
 * created lazily and cached per CA, and the first delegate that accepts the certificate decides
 * the result. When no delegate matches, or the status falls outside HAPPY_STATES, both the
 * delegate map and the optional certificate cache are cleared, so the next lookup builds fresh
 * delegates. The repository must be set before isApplicable or validate is called, because the
 * lookup reads it without a null check.
 */
package nl.syrira.core.certificatechecker;

import jakarta.xml.bind.JAXBException;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import nl.syrira.core.certificaterepository.CertificateCache;
import nl.syrira.core.certificaterepository.CertificateRepository;
import nl.syrira.core.certificaterepository.model.CACertificate;
import nl.syrira.core.certificaterepository.model.CACertificateScope;
import nl.syrira.core.util.http.HttpProxyClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Certificate checker performing CA certificate lookup based on the {@link CertificateRepository}</p>
 * <p>A happy flow does not invalidate the cache. For any other validation state, or when no applicable
 * checker is found, the cache is invalidated.</p>
 */
public class RepositoryCertificateChecker implements CertificateChecker
{
    private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryCertificateChecker.class);
    /**
     * NOTYETVALID and UNKNOWN also count as happy. Only INVALID, EXPIRED, REVOKED_OCSP and
     * REVOKED_CRL trigger invalidation, and so does finding no checker at all.
     */
    private static final Set<Status> HAPPY_STATES = new TreeSet<>(Arrays.asList(
                    Status.NOTYETVALID, Status.UNKNOWN, Status.VALID
    ));
    private static final Set<CACertificateScope> ROUTE_AND_CMT_SCOPE = new HashSet<>(
                    Arrays.asList(CACertificateScope.ROUTE, CACertificateScope.CMT)
    );
    private static final Set<CACertificateScope> SENDER_AND_CMT_SCOPE = new HashSet<>(
                    Arrays.asList(CACertificateScope.SENDER, CACertificateScope.CMT)
    );

    private CertificateRepository certificateRepository;
    private HttpProxyClient httpClient;
    private OCSPChecker ocspChecker;
    /**
     * Route and CMT scoped CAs are used by default. setSelectionFilterDrmEnabled(true) switches to
     * sender and CMT.
     */
    private Set<CACertificateScope> scopeSelectionFilter = ROUTE_AND_CMT_SCOPE;
    private boolean selfSignedAllowed = false;

    private CertificateCache certificateCache;

    /**
     * Maps each CA certificate to its delegate. Every access synchronizes on the map itself.
     */
    private final Map<X509Certificate, RepositoryCertificateCheckerDelegate> checkersPerCA = new HashMap<>();

    @Override
    public boolean isApplicable(X509Certificate certificate)
    {
        // This may create and cache delegates as a side effect, exactly as validate does.
        return findApplicableChecker(certificate) != null;
    }

    @Override
    public Status validate(X509Certificate certificate)
    {
        CertificateChecker applicableChecker = findApplicableChecker(certificate);
        if (applicableChecker == null)
        {
            LOGGER.warn("Did not find an applicable Certificate Checker for certificate {}", certificate);
            invalidateCache();
            return Status.INVALID;
        }
        Status status = applicableChecker.validate(certificate);
        // For example, EXPIRED clears the delegates and the cache, while VALID leaves both in
        // place.
        if (!HAPPY_STATES.contains(status))
        {
            invalidateCache();
        }
        return status;
    }

    private CertificateChecker findApplicableChecker(X509Certificate certificate)
    {
        // A null certificate finds no checker, so validate returns INVALID and also clears the
        // caches.
        if (certificate == null)
        {
            return null;
        }
        StringBuilder ignoredCAs = new StringBuilder();
        // The repository's iteration order decides the outcome when several in-scope CAs accept
        // the same certificate, because the first match is returned.
        for (CACertificate caCertificate : certificateRepository.getCACertificates())
        {
            Set<CACertificateScope> scope = caCertificate.getScope();
            // Intersects on a copy so the CA's own scope set is not modified. For example, scope
            // {SENDER} against the default filter {ROUTE, CMT} gives an empty set, and that CA is
            // skipped and listed in the log.
            Set<CACertificateScope> intersection = new HashSet<>(scope);
            intersection.retainAll(scopeSelectionFilter);
            if (intersection.isEmpty())
            {
                ignoredCAs.append(asString(caCertificate));
                continue;
            }
            RepositoryCertificateCheckerDelegate checker;
            synchronized (checkersPerCA)
            {
                // The applicability check runs under the same lock as creation, so it cannot
                // overlap with invalidateCache clearing the map.
                checker = checkersPerCA.computeIfAbsent(caCertificate.getCertificate(), this::createRepositoryCertificateCheckerDelegate);
                if (!checker.isApplicable(certificate))
                {
                    continue;
                }
            }
            return checker;
        }
        // Reached only when no in-scope CA accepted the certificate.
        LOGGER.info("Repository holds {} CA certificates, out of scope CAs: {}",
                    certificateRepository.getCACertificates().size(), ignoredCAs);
        return null;
    }

    private RepositoryCertificateCheckerDelegate createRepositoryCertificateCheckerDelegate(X509Certificate caCertificate)
    {
        // The delegate copies the current client, OCSP checker and self-signed flag. Later setter
        // calls affect only delegates created after the next invalidation.
        RepositoryCertificateCheckerDelegate delegate = new RepositoryCertificateCheckerDelegate();
        delegate.setCaCertificate(caCertificate);
        delegate.setHttpClient(httpClient);
        delegate.setOcspChecker(ocspChecker);
        delegate.setSelfSignedAllowed(selfSignedAllowed);
        return delegate;
    }


    private String asString(CACertificate caCertificate)
    {
        if (caCertificate == null)
        {
            return "null";
        }
        if (caCertificate.getCertificate() == null)
        {
            return "null";
        }

        return "[" + caCertificate.getCertificate().getSubjectX500Principal() + ":" + caCertificate.getScope() + "]";
    }

    private void invalidateCache()
    {
        synchronized (checkersPerCA)
        {
            checkersPerCA.clear();
        }
        // The certificate cache is optional. A failure to invalidate it is only logged, so
        // validate still returns its status.
        if (certificateCache != null)
        {
            try
            {
                certificateCache.invalidateCache();
            }
            catch (JAXBException e)
            {
                LOGGER.warn("Failed to invalidate the certificate cache: {}", e.getMessage());
            }
        }
    }

    public CertificateRepository getCertificateRepository()
    {
        return certificateRepository;
    }

    public void setCertificateRepository(CertificateRepository certificateRepository)
    {
        this.certificateRepository = certificateRepository;
    }

    public HttpProxyClient getHttpClient()
    {
        return httpClient;
    }

    public void setHttpClient(HttpProxyClient httpClient)
    {
        this.httpClient = httpClient;
    }

    public OCSPChecker getOcspChecker()
    {
        return ocspChecker;
    }

    public void setOcspChecker(OCSPChecker ocspChecker)
    {
        this.ocspChecker = ocspChecker;
    }

    /**
     * This takes effect at the next lookup, because every call filters again. Delegates already
     * cached stay in the map.
     */
    public void setScopeSelectionFilter(Set<CACertificateScope> scopeSelectionFilter)
    {
        this.scopeSelectionFilter = scopeSelectionFilter;
    }

    public void setSelectionFilterDrmEnabled(boolean enabled)
    {
        if (enabled)
        {
            setScopeSelectionFilter(SENDER_AND_CMT_SCOPE);
        }
        else
        {
            setScopeSelectionFilter(ROUTE_AND_CMT_SCOPE);
        }
    }

    public void setCertificateCache(CertificateCache certificateCache)
    {
        this.certificateCache = certificateCache;
    }

    public boolean isSelfSignedAllowed()
    {
        return selfSignedAllowed;
    }

    public void setSelfSignedAllowed(boolean selfSignedAllowed)
    {
        this.selfSignedAllowed = selfSignedAllowed;
    }
}
