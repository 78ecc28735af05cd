/*
 * Builds a TTPInformation from a parsed OTIS document. Each destination gives a certificate and,
 * when it lists any, its supported methods; each certificate authority becomes a CA certificate
 * with a scope set; the contact details certificate becomes the CMT certificate. All certificate
 * text passes through one parsing helper, so a bad certificate anywhere stops the whole build with
 * CertificateException.
 */
package nl.syrira.core.certificaterepository.service;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import nl.syrira.core.certificaterepository.model.CACertificate;
import nl.syrira.core.certificaterepository.model.CACertificateScope;
import nl.syrira.core.certificaterepository.model.CMTCertificate;
import nl.syrira.core.certificaterepository.model.DestinationCertificate;
import nl.syrira.core.certificaterepository.model.TTPInformation;
import nl.syrira.core.certificaterepository.service.unmarshalling.CertificateAuthority;
import nl.syrira.core.certificaterepository.service.unmarshalling.Destination;
import nl.syrira.core.certificaterepository.service.unmarshalling.OTIS;
import nl.syrira.core.certificaterepository.service.unmarshalling.SupportedMethod;

/**
 * Service with logic to import the data from {@link  OTIS} objects to {@link TTPInformation}.
 */
public class TTPInformationService {
    /**
     * Populate TTPInformation object with information from OTIS object.
     *
     * @param otis XML data
     * @return TTP information in an object
     * @throws CertificateException if certificate(s) are provided in a wrong format
     */
    public TTPInformation createTTPInformation(OTIS otis) throws CertificateException, TTPInformationException {
        TTPInformation ttpInformation = new TTPInformation();
        ttpInformation.setAlgorithm(otis.getAlgorithm());
        ttpInformation.setSalt(otis.getSalt());
        // Version starts at "1" and is raised to "2" below only when at least one destination
        // lists supported methods.
        ttpInformation.setVersion("1");
        // The timestamp records when this object was built, not a time taken from the OTIS data.
        ttpInformation.setTimestamp(Instant.now());

        TreeMap<String, DestinationCertificate> destinationCertificates = new TreeMap<>();
        TreeMap<String, ArrayList<SupportedMethod>> supportedMethods = new TreeMap<>();

        // Both maps are keyed by destination name, so a repeated name keeps the later certificate,
        // while its methods replace earlier ones only if the later entry lists any; iteration is
        // in name order.
        for (Destination destination : otis.getContactDetails().getDestination()) {
            destinationCertificates.put(destination.getName(),
                    new DestinationCertificate(destination.getName(),
                            convertPEMStringToX509Certificate(destination.getCertificate())));
            putSupportedMethods(supportedMethods, destination);
        }

        ttpInformation.setDestinationCertificates(destinationCertificates);
        ttpInformation.setDestinationMethods(supportedMethods);

        // Example: two destinations without supported methods leave version "1", while one
        // destination listing a method makes the map non-empty and sets version "2".
        if (!supportedMethods.isEmpty()) {
            ttpInformation.setVersion("2");
        }

        List<CACertificate> caCertificates = new ArrayList<>();
        List<CertificateAuthority> certificateAuthorities =  otis.getContactDetails().getCertificateAuthority();
        // Certificate authorities are optional: a null list gives an empty CA list rather than an
        // error.
        if (certificateAuthorities != null) {
            for (CertificateAuthority certificateAuthority : certificateAuthorities) {
                TreeSet<CACertificateScope> scope = convertScopesSpecifier(certificateAuthority.getScope());
                X509Certificate certificate = convertPEMStringToX509Certificate(certificateAuthority.getCertificate());
                caCertificates.add(new CACertificate(scope, certificate));
            }

        }
        ttpInformation.setCaCertificates(caCertificates);
        // Parsed last, so a bad contact certificate is reported only after every destination and
        // CA certificate parsed.
        ttpInformation.setCmtCertificate(new CMTCertificate(convertPEMStringToX509Certificate(
                otis.getContactDetails().getCertificate())));
        return ttpInformation;
    }

    /**
     * Stores a copy of the destination's methods so the map does not share the OTIS list; a null
     * or empty list adds no entry, which keeps the version check in createTTPInformation accurate.
     */
    private void putSupportedMethods(TreeMap<String, ArrayList<SupportedMethod>> supportedMethods, Destination destination) {
        if (destination.getSupportedMethods() != null && !destination.getSupportedMethods().isEmpty()) {
            ArrayList<SupportedMethod> m = new ArrayList<>();
            m.addAll(destination.getSupportedMethods());
            supportedMethods.put(destination.getName(), m);
        }
    }

    /**
     * Turns comma-separated scope text into a sorted set of enum constants; upper-casing makes the
     * match case-insensitive.
     */
    private TreeSet<CACertificateScope> convertScopesSpecifier(String scopeSpecifier) {
        TreeSet<CACertificateScope> result = new TreeSet<>();
        if (scopeSpecifier != null) {
            // Each name is upper-cased and trimmed, for example "a, b" gives "A" and "B".
            String[] scopeNames = scopeSpecifier.toUpperCase().split(",");
            for (String scopeName : scopeNames) {
                try {
                    CACertificateScope scope = CACertificateScope.valueOf(scopeName.trim());
                    result.add(scope);
                } catch (IllegalArgumentException ignored) {
                    // unknown scope names are skipped
                }
            }
        }
        // no recognised scope means the certificate applies to all scopes
        if (result.isEmpty()) {
            // A null specifier, or text naming only unknown scopes, ends up here and receives
            // every constant.
            result.addAll(Arrays.asList(CACertificateScope.values()));
        }
        return result;
    }

    /**
     * Trimming removes surrounding whitespace, such as indentation taken from the XML, before the
     * factory reads the text; a null string throws NullPointerException.
     */
    private X509Certificate convertPEMStringToX509Certificate(String certificateString) throws CertificateException {
        return (X509Certificate) CertificateFactory
                .getInstance("X509")
                .generateCertificate(new ByteArrayInputStream(certificateString
                        .trim()
                        .getBytes()));
    }

}
