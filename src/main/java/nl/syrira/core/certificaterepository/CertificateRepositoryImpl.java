/*
 * Answers certificate lookups from a current TTPInformation and falls back to a shipped copy for
 * destination certificates. Destination names are matched both as given and as hashed with the
 * current data's algorithm and salt. getSupportedMethods falls back to a single default method
 * when none is listed as supported. The current TTPInformation must be set, by constructor or
 * setter, before any lookup, because the methods dereference it directly.
 */
package nl.syrira.core.certificaterepository;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import nl.syrira.core.certificaterepository.model.CACertificate;
import nl.syrira.core.certificaterepository.model.CMTCertificate;
import nl.syrira.core.certificaterepository.model.DestinationCertificate;
import nl.syrira.core.certificaterepository.model.TTPInformation;
import nl.syrira.core.certificaterepository.service.unmarshalling.SupportedMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.stereotype.Component;

@Component
public class CertificateRepositoryImpl implements CertificateRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateRepositoryImpl.class);
    private final Marker FATAL_MARKER = MarkerFactory.getMarker("FATAL");
    private TTPInformation ttpInformation;
    private TTPInformation shippedTTPInformation;
    /**
     * Returned alone by getSupportedMethods when a destination has no supported method;
     * replaceable through setDefaultMethod.
     */
    private String defaultMethod = "SYRIRA";

    public CertificateRepositoryImpl(TTPInformation info, TTPInformation shipped) {
        ttpInformation = info;
        shippedTTPInformation = shipped;
    }

    public CertificateRepositoryImpl() {}

    @Override
    public DestinationCertificate getDestinationCertificate(String name) {

        // if the destination has not been hashed then it is possible that the destination is already encrypted
        String hashedDestinationName = getHashedName(name, ttpInformation);

        // A certificate stored under either the plain or the hashed name matches; findAny returns
        // any one of them if several match.
        DestinationCertificate cachedCertificate = ttpInformation.getDestinationCertificates().values().stream()
                .filter(certificate ->
                        name.equals(certificate.getName()) || hashedDestinationName.equals(certificate.getName()))
                .findAny()
                .orElse(null);

        if (cachedCertificate != null) {
            return cachedCertificate;
        }

        // The shipped copy is searched by the plain name only, never by the hashed one.
        if (shippedTTPInformation != null) {
            LOGGER.info("Checking {} shipped certificates for '{}'...", shippedTTPInformation.getDestinationCertificates().size(), name);
            return shippedTTPInformation.getDestinationCertificates().values().stream()
                    .filter(certificate -> name.equals(certificate.getName()))
                    .findAny()
                    .orElse(null);
        } else {
            LOGGER.warn("shipped certificates unavailable!");
            return null;    // No certificate present
        }
    }

    @Override
    public List<CACertificate> getCACertificates() {
        return ttpInformation.getCaCertificates();
    }

    @Override
    public CMTCertificate getCMTCertificate() {
        return ttpInformation.getCmtCertificate();
    }

    @Override
    public void setTTPInformation(TTPInformation ttpInformation) {
        this.ttpInformation = ttpInformation;
    }

    @Override
    public void setShippedTTPInformation(TTPInformation ttpInformation) {
        this.shippedTTPInformation = ttpInformation;
    }

    @Override
    public void setCACertificates(List<CACertificate> caCertificates) {
        ttpInformation.setCaCertificates(caCertificates);
    }

    @Override
    public Collection<String> getSupportedMethods(String name) {
        String hashedDestinationName = getHashedName(name, ttpInformation);
        // The hashed name is tried as key first, and the plain name only when that gives no entry.
        ArrayList<SupportedMethod> methods = ttpInformation.getDestinationMethods().get(hashedDestinationName);
        if (methods == null) {
            methods = ttpInformation.getDestinationMethods().get(name);
        }
        List<String> result = new ArrayList<>();
        if (methods != null) {
            result = methods.stream()
                    .filter(SupportedMethod::getSupported)
                    .map(SupportedMethod::getName)
                    .collect(Collectors.toList());
        }
        // Example: [A supported, B not] gives [A]; all unsupported, or no entry under either key,
        // gives a one-element list of the default method.
        return result.isEmpty() ? List.of(defaultMethod) : result;
    }

    /**
     * Returns the empty string when the data has no algorithm or the algorithm is unknown; the
     * latter is logged with the FATAL marker.
     */
    private String getHashedName(String name, TTPInformation ttpInformation) {
        String hashedName = "";
        try {
            String algorithm = ttpInformation.getAlgorithm();
            if (algorithm == null)
                return hashedName;
            hashedName = TTPInformation.hashDestinationName(name, algorithm, ttpInformation.getSalt());
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error(FATAL_MARKER, e.getMessage());
        }
        return hashedName;
    }

    public void setDefaultMethod(String defaultMethod) {
        this.defaultMethod = defaultMethod;
    }
}
