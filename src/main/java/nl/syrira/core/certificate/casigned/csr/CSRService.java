package nl.syrira.core.certificate.casigned.csr;

import java.util.Properties;

import nl.syrira.core.certificate.ActivationcodeRequest;
import nl.syrira.core.certificate.selfsigned.SelfSignedRegistrationRequest;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * CSR Service interacts with a CA to request a certificate from.
 * <p>
 * Also see {@link nl.syrira.core.certificate.casigned.CaSignedCertificateFactory}.
 *
 */
public interface CSRService {
    /**
     * Requests a sign.
     * 
     * @param activationCode  the a/c (probably obtained from the environment)
     * @param certificateSignRequest the csr to sign
     */
    void requestSign(String activationCode, PKCS10CertificationRequest certificateSignRequest);

    /**
     * Tries to obtain a certificate provided the activation code. Returns <code>null</code> when not yet available.
     * @param activationCode  the a/c
     * @return the (PEM) certificate in string form
     */
    String getCertificate(String activationCode);

    /**
     * Requests authorisation for selfsigned certificate.
     * @param ssrr  the selfsigned registration request
     */
    void registerSelfsigned(SelfSignedRegistrationRequest ssrr);

    /**
     * Exchanges some information about the service.
     * @return the information returned by the service as properties
     */
    Properties sayHello();
    
    /**
     * Checks the host of the given email address with the service.<br/>
     * @param email  the email address to validate
     * @return a validation string like "VALID" or "INVALID:" followed by a numeric code
     */
    String checkEmailHostname(String email);
    
    /**
     * Requests a (one time only) valid activation code. Default returns an error
     * @param acr  the request data
     * @return properties including error message when not successful
     */

    default Properties requestActivationcode(ActivationcodeRequest acr) {
        // The default contacts no service and always reports failure. The message is Dutch,
        // matching the language key.
        Properties props = new Properties();
        // Values are stored as strings so that getProperty returns them; Properties.getProperty
        // returns null for non-String values.
        props.put("success","false");    
        props.put("errorCode","1");    
        props.put("errorMessage","Activatiecode automatisch opvragen is nog niet beschikbaar");    
        props.put("language","NL");    
        props.put("formatVersion","0.0.0");    
        return props;
    }
}
