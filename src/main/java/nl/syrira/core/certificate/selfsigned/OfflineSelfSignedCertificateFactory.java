/*
 * Creates a self-signed certificate entirely locally by copying the request parameters and its own
 * configured settings into a CertificateBuilder, with no server registration. Optional settings
 * left null keep the builder's defaults, while the country always comes from this factory's
 * configuration. Its properties report the service as ready, and activation codes cannot be
 * requested from it.
 */
package nl.syrira.core.certificate.selfsigned;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Properties;

import nl.syrira.core.certificate.ActivationcodeRequest;
import nl.syrira.core.certificate.CertificateFactory;
import nl.syrira.core.certificate.CertificateParameters;

public class OfflineSelfSignedCertificateFactory implements CertificateFactory {

    /**
     * Null keeps the builder's five-year default; a value of zero or less makes create throw
     * IllegalArgumentException.
     */
    private Integer validityPeriodInYears;

    private String signatureAlgorithm;

    /**
     * Used for every certificate instead of any country from the parameters; if never set, build
     * fails with the country-required error.
     */
    private String certificateCountry;

    /**
     * Properties that are used to emulate OnlineCertificateFactory behavior.
     */
    private Properties properties = new Properties();

    public OfflineSelfSignedCertificateFactory() {
        this.properties.setProperty("ready", "true");
    }

    @Override
    public X509Certificate create(CertificateParameters parameters, KeyPair keyPair) {
        CertificateBuilder builder = new CertificateBuilder();

        if (this.validityPeriodInYears != null) {
            builder.withValidityPeriod(this.validityPeriodInYears);
        }
        if (this.signatureAlgorithm != null) {
            builder.withSignatureAlgorithm(this.signatureAlgorithm);
        }
        // withEmailAddress and withActivationCode throw IllegalArgumentException at once for a
        // null or empty value, before build runs.
        builder.withKeyPair(keyPair)
                .withName(parameters.getName())
                .withDepartment(parameters.getDepartment())
                .withZipcode(parameters.getZipcode())
                .withCity(parameters.getCity())
                .withAddress(parameters.getAddress())
                .withCountry(this.certificateCountry)
                .withEmailAddress(parameters.getEmailAddress())
                .withActivationCode(parameters.getActivationCode());
        Map<String, String> routeSpecificValues = parameters.getRouteSpecificValues();
        // Each route-specific entry becomes one label:value segment of the composed OU; an empty
        // label throws IllegalArgumentException.
        for (String field : routeSpecificValues.keySet()) {
            builder.withCustomProperty(field, routeSpecificValues.get(field));
        }

        return builder.build();
    }

    @Override
    public Properties getProperties() {
        // Returns a new Properties backed by the stored set as defaults: getProperty sees 'ready',
        // Hashtable methods such as get do not, and changes to it never reach this factory.
        return new Properties(this.properties);
    }

    public void setValidityPeriodInYears(Integer validityPeriodInYears) {
        this.validityPeriodInYears = validityPeriodInYears;
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public void setCertificateCountry(String certificateCountry) {
        this.certificateCountry = certificateCountry;
    }

    @Override
    public Properties requestActivationcode(ActivationcodeRequest acr) {
        throw new UnsupportedOperationException("I am offline and cannot request activation codes");
    }

}
