package nl.syrira.core.certificate;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * Abstract notion of a certificate factory. This interface can be implemented by implementations that generate self-signed certificates
 * as well as for implementations that create signed certificates. In the process of creating signed certificates,
 * a CSR will be generated for the provided KeyPair, and this CSR will be signed using a component that only has access to the CA key.
 *
 * Method {@link #getProperties()} can be used to verify if a CertificateFactory is ready (which it usually would be, if that method returns a
 * non-null Properties object).
 */
public interface CertificateFactory {
     /**
      * Create a new Certificate according to the parameters, that holds the public key of the supplied KeyPair.
      *
      * @param parameters The Certificate might get an extended name, and/or have the parameters in the subject.
      * @param keyPair    the KeyPair, of which the certificate shall hold the public key.
      * @return The newly created certificate
      */
     X509Certificate create(CertificateParameters parameters, KeyPair keyPair);

     /**
      * Get the Properties that describe the functionality of the CertificateFactory. Note that this method could
      * make call-back to the certificate service to get the properties, or, it *might* return a set of constant properties.
      *
      * @return the properties, or null if the portal service could not be reached.
      */
     Properties getProperties();

     /**
      * Request the activation code for a revised form of the supplied input parameters.
      * The activation code is delivered to the supplied email-address. The return value can be inspected for the outcime of the request.
      *
      * @param acr With an Activation code request for a certificate replacement
      * @return the result of the action.: On success, the property "result" has the value "success".
      */
     Properties requestActivationcode(ActivationcodeRequest acr);
}
