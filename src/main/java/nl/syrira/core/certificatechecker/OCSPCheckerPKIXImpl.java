/*
 * Checks a single certificate against a set of trust anchors with the JDK's PKIX path validator,
 * with revocation checking switched on. A passing validation returns true. A failure caused
 * anywhere in its chain by a revoked certificate returns false. Every other validation or setup
 * failure reaches the caller as an exception.
 */
package nl.syrira.core.certificatechecker;

import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateRevokedException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Implementation of {@link OCSPChecker} using a PKIX {@link CertPathValidator} with revocation checking enabled.</p>
 */
public class OCSPCheckerPKIXImpl implements OCSPChecker
{
    private static final Logger LOGGER = LoggerFactory.getLogger(OCSPCheckerPKIXImpl.class);

    @Override
    public boolean validate(X509Certificate testCert, Set<TrustAnchor> trustAnchors) throws GeneralSecurityException
    {
        try
        {
            // The path holds only the certificate under test, so the validator must link it
            // straight to one of the given trust anchors; intermediate CAs are never looked up.
            CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(List.of(testCert));

            // The provider is fixed to the JDK's built-in "SUN" provider, so a runtime without it
            // fails here with a GeneralSecurityException.
            CertPathValidator cpv = CertPathValidator.getInstance("PKIX", "SUN");
            // PKIXParameters rejects an empty anchor set with InvalidAlgorithmParameterException,
            // which propagates because only CertPathValidatorException is caught.
            PKIXParameters params = new PKIXParameters(trustAnchors);
            params.setRevocationEnabled(true);

            PKIXCertPathValidatorResult cpvResult = (PKIXCertPathValidatorResult) cpv.validate(certPath, params);
            LOGGER.debug("Certificate path is valid as per policy '{}' for certificate: '{}'",
                         cpvResult.getPolicyTree() == null ? null : cpvResult.getPolicyTree().getValidPolicy(),
                         testCert.getSubjectX500Principal());
            return true;
        }
        catch (CertPathValidatorException cpve)
        {
            // a revoked certificate is reported as invalid, other failures are rethrown
            Throwable cause = cpve;
            // Walks the whole cause chain, because the revocation exception may be wrapped rather
            // than thrown directly.
            while (cause != null)
            {
                if (cause instanceof CertificateRevokedException)
                {
                    return false;
                }
                else
                {
                    cause = cause.getCause();
                }
            }
            // Any non-revocation failure, such as an untrusted issuer or expiry, is rethrown
            // unchanged.
            throw cpve;
        }
    }
}
