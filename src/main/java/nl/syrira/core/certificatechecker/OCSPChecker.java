package nl.syrira.core.certificatechecker;

import java.security.GeneralSecurityException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Set;

/**
 * <p>Interface for validating X509Certificates including revocation checking.</p>
 */
public interface OCSPChecker
{

    /**
     * Validate a certificate against the given trust anchors.
     *
     * @param cert cert to validate
     * @param trustAnchors trust anchors
     * @return {@code true} if <tt>cert</tt> is <tt>valid</tt>
     * @throws GeneralSecurityException on failure
     */
    boolean validate(X509Certificate cert, Set<TrustAnchor> trustAnchors) throws GeneralSecurityException;
}
