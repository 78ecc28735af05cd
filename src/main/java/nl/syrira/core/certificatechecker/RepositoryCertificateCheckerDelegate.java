/*
 * Validates X.509 certificates against one configured CA certificate. isApplicable decides whether
 * a certificate falls under this checker. validate checks the validity dates, then the signature
 * (by the CA, or by the certificate itself when self-signed certificates are allowed), then
 * revocation status. Revocation is checked first through the optional OCSP checker with the CA as
 * trust anchor; if no checker is set or it throws, the CRL distribution point URLs in the
 * certificate are fetched on background threads and cached as futures by URL in a shared
 * concurrent map, refetched once the list's next update has passed or its load failed. Warnings
 * are throttled per certificate through a static map shared by all instances.
 */
package nl.syrira.core.certificatechecker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import nl.syrira.core.certificaterepository.CertificateRepository;
import nl.syrira.core.util.http.HttpProxyClient;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.path.CertPathValidationException;
import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

public class RepositoryCertificateCheckerDelegate implements CertificateChecker, InitializingBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryCertificateCheckerDelegate.class);
    private X509Certificate caCertificate;
    /**
     * Keyed by CRL distribution point URL. Storing the Future rather than the list lets every
     * caller share one in-flight download and block on it; a failed future stays here until
     * isRevoked removes it.
     */
    private Map<String, Future<X509CRL>> revocationLists = new ConcurrentHashMap<>();
    /**
     * A live key-set view of revocationLists, not a copy, so it follows every put and removal;
     * only the CRL log message reads it.
     */
    private Set<String> loadedEndpoints = revocationLists.keySet();
    /**
     * When null, getURLResource falls back to a plain UrlResource.
     */
    private HttpProxyClient httpClient;
    private boolean selfSignedAllowed = false;
    private OCSPChecker ocspChecker;
    private CertificateRepository certificateRepository;

    // benign, just reduce log spam
    private static final Map<X509Certificate, Long> CERT_LOG_TIMES = new WeakHashMap<>();

    /**
     * One hour in milliseconds (60 * 60 * 1000 = 3,600,000). The log-time map above is weak-keyed,
     * so entries go once a certificate is no longer referenced, and its keys compare by encoded
     * form, so equal certificates share one entry.
     */
    private static final long LOG_INTERVAL_MS = 60 * 60 * 1000L;

    /**
     * Returns true and records the next allowed time when the certificate has no entry or its
     * window has ended; otherwise returns false. Example: a call at t=0 stores 3,600,000 and
     * returns true, a call at t=1,000,000 returns false, and one at t=3,600,000 returns true again
     * because the test is strictly greater. The lock is needed because WeakHashMap is not
     * thread-safe and this map is static across instances.
     */
    private static boolean resetLog(X509Certificate cert) {
        synchronized (CERT_LOG_TIMES) {
            Long resetDT = CERT_LOG_TIMES.get(cert);
            Long now = System.currentTimeMillis();
            if (resetDT != null && resetDT > now) {
                return false;
            }
            CERT_LOG_TIMES.put(cert, now + LOG_INTERVAL_MS );
            return true;
        }
    }

    public void setOcspChecker(OCSPChecker ocspChecker) {
        this.ocspChecker = ocspChecker;
    }

    @Override
    public boolean isApplicable(X509Certificate certificate) {
        if (caCertificate == null) { //eg. if no CA cert was provided
            LOGGER.trace("This Certificate checker is not completely configured.");
            return false;
        }
        // Checked before the CA test, so with the flag on a self-signed certificate applies even
        // if the CA never signed it.
        if (selfSignedAllowed && isSelfSigned(certificate)) {
            LOGGER.trace("Allowing self-signed certificate: '{}'", certificate.getSubjectX500Principal());
            return true;
        }
        return isSignedByCA(certificate);
    }

    @Override
    public Status validate(X509Certificate certificate) {
        String certName = certificate.getSubjectX500Principal().toString();
        try {
            // checkValidity compares against the current time; dates are checked before
            // signatures, so an expired certificate reports EXPIRED even if its signature would
            // also fail.
            certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            if (resetLog(certificate)) {
                LOGGER.warn("Certificate expired: '{}'", certName);
            }
            return Status.EXPIRED;
        } catch (CertificateNotYetValidException e) {
            if (resetLog(certificate)) {
                LOGGER.warn("Certificate not yet valid: '{}'", certName);
            }
            return Status.NOTYETVALID;
        }
        // With self-signed certificates allowed either signature is enough; otherwise only the CA
        // signature counts.
        if (this.selfSignedAllowed) {
            if (!isSelfSigned(certificate) && !isSignedByCA(certificate)) {
                if (resetLog(certificate)) {
                    LOGGER.warn("Certificate not self-signed, and not signed by the configured CA: '{}'", certName);
                }
                return Status.INVALID;
            }
        } else if (!isSignedByCA(certificate)) {
            if (resetLog(certificate)) {
                LOGGER.warn("Certificate not signed by CA: '{}'", certName);
            }
            return Status.INVALID;
        }

        // Reached only when the dates and a signature check have passed.
        return validateRevocationStatus(certificate, certName);
    }

    private @NonNull Status validateRevocationStatus(X509Certificate certificate, String certName) {
        if (isSelfSigned(certificate) && selfSignedAllowed) {
            // no use to perform revocation types below for a self signed cert
            return Status.VALID;
        }
        // as we have access to the trusted CA cert, let's use that to get a more specific error message to the log file
        String noneFound = "[none found in trusted CA cert]";
        if (ocspChecker != null) {
            try {
                // The checker's result is negated, so true from it means not revoked. A successful
                // OCSP answer is final: the CRL path below is not consulted. The responder URIs
                // are read only for the log message.
                boolean ocspRevoked = !ocspChecker.validate(certificate, Set.of(new TrustAnchor(caCertificate, null)));
                List<String> ocspURIs = getOCSPResponderURIs(certificate);
                String msg = "OCSP: {}, for certificate: '{}' from issuer's OCSP responder URIs: {}";
                Object[] args = {ocspRevoked ? "revoked" : "valid" , certName,
                        ocspURIs.isEmpty() ? noneFound : ocspURIs};
                if (ocspRevoked) {
                    LOGGER.warn(msg, args);
                } else {
                    LOGGER.info(msg, args);
                }
                return ocspRevoked ? Status.REVOKED_OCSP : Status.VALID;
            } catch (Exception e) {
                // Any exception from the OCSP call or the URI lookup falls through to the CRL
                // check below instead of failing validation.
                LOGGER.warn("OCSP check failed for certificate: '{}'. {}", certName, e.getMessage());
            }
        } else {
            LOGGER.warn("OCSP check unavailable: no checker configured");
        }
        // OCSP unavailable or failed: fall back to CRL
        boolean crlRevoked = isRevoked(certificate);
        // The logged endpoints are every URL cached by this instance so far, not only those of
        // this certificate.
        String msg = "CRL: {}, for certificate: '{}' from issuer's CRL endpoint URIs: {}";
        Object[] args = {crlRevoked ? "revoked" : "valid" , certName,
                loadedEndpoints.isEmpty() ? noneFound : loadedEndpoints};
        if (crlRevoked) {
            LOGGER.warn(msg, args);
        } else {
            LOGGER.info(msg, args);
        }
        // If no list could be loaded, isRevoked returns false and the result is VALID.
        return crlRevoked ? Status.REVOKED_CRL : Status.VALID;
    }

    /**
     * First makes sure the lists for this certificate's distribution points are cached or loading,
     * then blocks on every cached future, including lists fetched for other certificates, and
     * returns true at the first list that names this certificate.
     */
    private boolean isRevoked(X509Certificate certificate) {
        try {
            // Only a malformed URL reaches this catch; distribution points after it are not
            // queued, but lists already cached are still checked below.
            addRevocationListForCert(certificate);
        } catch (IOException e) {
            String message = "Problem loading revocation list for certificate: '" +
                    certificate.getSubjectX500Principal() + "': " + e.getMessage();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.warn(message, e);
            } else {
                LOGGER.warn(message);
            }
        }
        for (Future<X509CRL> revocationList : revocationLists.values()) {
            try {
                if (revocationList.get().isRevoked(certificate)) {
                    return true;
                }
            } catch (ExecutionException e) {
                // The cause is the CertPathValidationException thrown by the load task. Removing
                // through the values view drops the map entry, and iterating a ConcurrentHashMap
                // while removing does not throw ConcurrentModificationException.
                LOGGER.warn("Problem while loading revocation list ", e.getCause());
                // so that its endpoint is loaded again on the next check
                revocationLists.values().remove(revocationList);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops checking; the method then returns false.
                Thread.currentThread().interrupt();
                LOGGER.warn("Problem while loading revocation list ", e);
                break;
            }
        }
        return false;
    }

    private boolean isSelfSigned(X509Certificate certificate) {
       return isSignedBy(certificate, certificate);
    }

    private boolean isSignedByCA(X509Certificate certificate) {
        return isSignedBy(certificate, caCertificate);
    }

    private boolean isSignedBy(X509Certificate certificate, X509Certificate signer) {
        try {
            // verify throws on a mismatch; InvalidKeyException and SignatureException mean a
            // different key or a bad signature, while other exceptions (such as an unsupported
            // algorithm or provider) are logged at debug.
            certificate.verify(signer.getPublicKey());
            return true;
        } catch (InvalidKeyException | SignatureException e) {
            // reduce log spam
            if (resetLog(certificate)) {
                LOGGER.trace("Signature not from public key by '{}', certificate: {}",
                        signer.getSubjectX500Principal(), certificate);
            }
            return false;
        } catch (Exception e) {
            if (resetLog(certificate)) {
                LOGGER.debug("Problem verifying signature by '{}', certificate: {}",
                        signer.getSubjectX500Principal(), certificate, e);
            }
            return false;
        }
    }

    /**
     * Returns at once with a future; the download, parse and CA signature check run on a new
     * single-thread executor. Any failure there (I/O, parsing, a signature not from the CA) is
     * wrapped and surfaces as an ExecutionException from the future. A null resource completes the
     * future with null.
     */
    private Future<X509CRL> loadCertificateRevocationList(Resource resource) {
        // Load the CRL asynchronously on a separate thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<X509CRL> future = executor.submit(() -> {
            if (resource == null) {
                LOGGER.trace("No CRL configured.");
                return null;
            }
            try {
                try (InputStream inputStream = resource.getInputStream()) {
                    LOGGER.trace("Fetching X509 CRL from " + resource.getDescription());
                    X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(inputStream);
                    // a list not signed by the CA is not used
                    crl.verify(caCertificate.getPublicKey());
                    return crl;
                }
            } catch (Exception e) {
                throw new CertPathValidationException("Problem loading Certificate Revocation List from '" +
                        resource.getDescription() + "'", e);
            }
        });
        // shutdown lets the submitted task run to completion and then lets the thread end; it does
        // not cancel it.
        executor.shutdown();
        return future;
    }


    public X509Certificate getCaCertificate() {
        return caCertificate;
    }

    /**
     * The Certificate Authority X509 certificate
     * @param caCertificate
     */
    public void setCaCertificate(X509Certificate caCertificate) {
        this.caCertificate = caCertificate;
    }

    /**
     *
     * @param httpClient client to be used to load HTTP resources (e.g. PKI Repository file resources)
     */
    public void setHttpClient(HttpProxyClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Only logs; startup without a CA certificate still succeeds, and isApplicable then
        // returns false for every certificate.
        if (caCertificate == null) {
            LOGGER.debug("No CA certificate set for this checker.");
            return;
        }
    }

    private void addRevocationListForCert(X509Certificate certificate) throws MalformedURLException {
        List<String> crlDistributionPoints = getCrlDistributionPoints(certificate);
        for (String cdp : crlDistributionPoints) {
            Future<X509CRL> revocationList = revocationLists.get(cdp);
            // A pending future or a failed one is not SUCCESS, so isPastNextUpdate leaves it; a
            // pending download is not restarted, and a failed one is replaced only after isRevoked
            // removes it.
            if (revocationList == null || isPastNextUpdate(revocationList)) {
                LOGGER.debug("Loading CRL distribution point {} for certificate '{}'", cdp, certificate.getSubjectX500Principal());
                revocationLists.put(cdp, loadCertificateRevocationList(getURLResource(cdp)));
            }
        }
    }

    /** Whether the list has been loaded and its next update has passed, so that it is loaded again. */
    private static boolean isPastNextUpdate(Future<X509CRL> revocationList) {
        // resultNow throws unless the future succeeded, so this guard must come first.
        if (revocationList.state() != Future.State.SUCCESS) {
            return false;
        }
        Date nextUpdate = revocationList.resultNow().getNextUpdate();
        // A list without a next update is never refetched. Example: next update 10:00 and now
        // 10:05 gives true, so the URL is loaded again.
        return nextUpdate != null && nextUpdate.before(new Date());
    }

    private Resource getURLResource(String url) throws MalformedURLException {
        // Both branches throw MalformedURLException for an unparsable string, which
        // addRevocationListForCert passes on to isRevoked.
        return (httpClient == null) ? new UrlResource(url) : new HttpClientUrlResource(httpClient, new URL(url));
    }

    /**
     * The OCSP Responder URIs in the Authority Information Access Certificate extension.
     * @param cert
     * @return the OCSP Responder URIs from the certificate, or the empty list
     */
    private static List<String> getOCSPResponderURIs(X509Certificate cert) {
        // getExtensionValue returns the extension value wrapped in a DER OCTET STRING, hence the
        // two decoding layers below.
        byte[] aiaExt = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (aiaExt == null) {
            return Collections.emptyList();
        }
        try {
            try (ByteArrayInputStream extensionBytes = new ByteArrayInputStream(aiaExt);
                 ASN1InputStream extensionIn = new ASN1InputStream(extensionBytes)) {
                // Outer layer: the OCTET STRING whose octets hold the encoded
                // AuthorityInformationAccess.
                DEROctetString octetString = (DEROctetString) extensionIn.readObject();
                try (ByteArrayInputStream octetBytes = new ByteArrayInputStream(octetString.getOctets());
                     ASN1InputStream octetIn = new ASN1InputStream(octetBytes)) {
                    AuthorityInformationAccess aiAccess = AuthorityInformationAccess.getInstance(octetIn.readObject());
                    return Arrays.stream(aiAccess.getAccessDescriptions())
                            .map(AccessDescription::getAccessLocation)
                            .filter(generalName -> generalName.getTagNo() == GeneralName.uniformResourceIdentifier)
                            .map(generalName -> new DERIA5String(generalName.getName().toString()).getString())
                            .collect(Collectors.toList());
                }
            }
        } catch (IOException e) {
            LOGGER.debug("Problem reading OCSP auth info access URIs from certificate: '{}'",
                    cert.getSubjectX500Principal(), e);
        }
        return Collections.emptyList();
    }

    /**
     * The Revocation List endpoint URIs from the certificate, or empty if none found.
     * @param cert
     * @return the CRL endpoint URIs, if any found in the certificate, or the empty list otherwise.
     */
    static List<String> getCrlDistributionPoints(X509Certificate cert) {
        byte[] crldpExt = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (crldpExt == null) {
            return Collections.emptyList();
        }
        try {
            try (ByteArrayInputStream extensionBytes = new ByteArrayInputStream(crldpExt);
                 ASN1InputStream extensionIn = new ASN1InputStream(extensionBytes)) {
                DEROctetString crlDpOctets = (DEROctetString) extensionIn.readObject();
                try (ByteArrayInputStream octetBytes = new ByteArrayInputStream(crlDpOctets.getOctets());
                     ASN1InputStream octetIn = new ASN1InputStream(octetBytes)) {
                    CRLDistPoint crlDistPoint = CRLDistPoint.getInstance(octetIn.readObject());
                    // Distribution points without a name or with a name relative to the issuer are
                    // skipped. One full name can list several general names; only URI entries are
                    // kept. Example: a point naming an LDAP URI, an HTTP URI and a directory name
                    // yields the two URI strings.
                    return Arrays.stream(crlDistPoint.getDistributionPoints())
                            .map(DistributionPoint::getDistributionPoint)
                            .filter(dpn -> dpn != null && dpn.getType() == DistributionPointName.FULL_NAME)
                            .flatMap(dpn -> Arrays.stream(GeneralNames.getInstance(dpn.getName()).getNames()))
                            .filter(genName -> genName.getTagNo() == GeneralName.uniformResourceIdentifier)
                            .map(genName -> DERIA5String.getInstance(genName.getName()).getString())
                            .collect(Collectors.toList());
                }
            }
        } catch (IOException e) {
            // A decoding error gives the empty list, so no CRL is loaded for this certificate.
            LOGGER.debug("Problem reading CRL endpoint URIs from certificate: '{}'", cert.getSubjectX500Principal(), e);
        }
        return Collections.emptyList();
    }

    /**
     * Whether self-signed certificates are allowed.
     * Note: this is generally not secure, as a self-signed certificate is verified against its own public key
     * and not against the certificate-authority.
     * @param selfSignedAllowed
     */
    public void setSelfSignedAllowed(boolean selfSignedAllowed) {
        // Read by isApplicable, validate and the revocation check, which skips revocation entirely
        // for a self-signed certificate when this is on.
        this.selfSignedAllowed = selfSignedAllowed;
    }

    public CertificateRepository getCertificateRepository() {
        return certificateRepository;
    }

    public void setCertificateRepository(CertificateRepository certificateRepository) {
        this.certificateRepository = certificateRepository;
    }
}
