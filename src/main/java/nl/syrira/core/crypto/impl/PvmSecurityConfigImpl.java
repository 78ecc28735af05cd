/*
 * Holds the PVM security settings as a Spring bean. It hands out the signing keystore, the client
 * certificate from that keystore, CMT and destination certificates looked up in the certificate
 * repository, and the configured CMS signature and encryption algorithm names. Construction also
 * primes the repository with the shipped TTP information and then the active cache, so lookups
 * made through this object use that data; afterPropertiesSet only logs the two algorithm names.
 */
package nl.syrira.core.crypto.impl;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import nl.syrira.core.certificaterepository.CertificateCache;
import nl.syrira.core.certificaterepository.CertificateRepositoryImpl;
import nl.syrira.core.certificaterepository.ShippedCertificates;
import nl.syrira.core.certificaterepository.model.DestinationCertificate;
import nl.syrira.core.crypto.Keystore;
import nl.syrira.core.crypto.PvmSecurityConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class PvmSecurityConfigImpl implements PvmSecurityConfig, InitializingBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(PvmSecurityConfigImpl.class);

    private final Keystore keystore;
    private final CertificateFactory factory;
    private final String signatureAlgorithm;
    private final String encryptionAlgorithm;
    private final CertificateRepositoryImpl certificateRepository;
    private final CertificateCache certificateCache;
    private final ShippedCertificates shippedCertificates;


    /**
     * Spring bean wrapping security configuration of PVM
     */
    public PvmSecurityConfigImpl(Keystore keystore, CertificateFactory factory, String signatureAlgorithm,
                                 String encryptionAlgorithm, CertificateRepositoryImpl certificateRepository,
                                 CertificateCache certificateCache, ShippedCertificates shippedCertificates)
            throws JAXBException, IOException {
        this.keystore = keystore;
        this.factory = factory;
        this.signatureAlgorithm = signatureAlgorithm;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.certificateRepository = certificateRepository;
        this.certificateCache = certificateCache;
        this.shippedCertificates = shippedCertificates;

        // Shipped TTP information is set first and the cached active information second; both
        // calls run during construction, before any getter here is used.
        this.certificateRepository.setShippedTTPInformation(this.shippedCertificates.getShippedTTPInformation());
        this.certificateRepository.setTTPInformation(this.certificateCache.getActiveCache());

    }

    @Override
    public Keystore getSigningKeystore() {
        return keystore;
    }

    @Override
    public X509Certificate getClientCertificate() {
        // Casts the keystore's certificate to X509Certificate, so a keystore holding another
        // certificate type makes this throw ClassCastException.
        return (X509Certificate) keystore.getCertificate();
    }

    @Override
    public X509Certificate getCmtCertificate() {
        return certificateRepository.getCMTCertificate().getCertificate();
    }

    @Override
    public X509Certificate getDestinationCertificate(String destinationName) {

        DestinationCertificate destinationCertificate = certificateRepository.getDestinationCertificate(destinationName);
        // An unknown destination name is logged as a warning and returned as null rather than
        // thrown, so callers must handle null.
        if (destinationCertificate == null) {
            LOGGER.warn("No destination certificate found with name '" + destinationName + "'");
            return null;
        }

        return destinationCertificate.getCertificate();
    }

    @Override
    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    @Override
    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    /**
     * Called by Spring once the bean is configured; it only records which algorithms will be used.
     */
    public void afterPropertiesSet() throws Exception {
        LOGGER.info("Signature algorithm to use for CMS Signed Data: " + signatureAlgorithm);
        LOGGER.info("Encryption algorithm to use for CMS Enveloped Data: " + encryptionAlgorithm);
    }
}
