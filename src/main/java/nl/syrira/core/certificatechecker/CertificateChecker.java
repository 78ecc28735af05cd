/*
 * Contract for certificate checkers: isApplicable reports whether a checker handles a given
 * certificate, and validate returns a Status, each of which carries a Dutch description for
 * display.
 */
package nl.syrira.core.certificatechecker;

import java.security.cert.X509Certificate;

public interface CertificateChecker
{
    boolean isApplicable(X509Certificate certificate);

    Status validate(X509Certificate cert);

    enum Status
    {
        VALID("valide"),
        INVALID("niet valide"),
        NOTYETVALID("nog niet valide"),
        EXPIRED("verlopen"),
        REVOKED_OCSP("ingetrokken (OCSP)"),
        REVOKED_CRL("ingetrokken (CRL)"),
        UNKNOWN("onbekend"),
        ;
        private final String description;

        Status(String description)
        {
            this.description = description;
        }

        public String getDescription()
        {
            return description;
        }
    }
}
