/*
 * Builds OTISClient, ShippedCertificates and TTPInformation objects for tests in this and other
 * packages. The two services get real service instances and the otis.xsd schema from the test
 * classpath. otisClient and shipped set each dependency through setters. shipped first writes the
 * given XML to the file, which a caller may overwrite again before reading. ttp gives a small
 * TTPInformation with one CMT certificate, one CA holding every scope and one destination.
 */
package nl.syrira.core.certificaterepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import nl.syrira.core.certificaterepository.model.CACertificate;
import nl.syrira.core.certificaterepository.model.CACertificateScope;
import nl.syrira.core.certificaterepository.model.CMTCertificate;
import nl.syrira.core.certificaterepository.model.DestinationCertificate;
import nl.syrira.core.certificaterepository.model.TTPInformation;
import nl.syrira.core.certificaterepository.service.DownloadService;
import nl.syrira.core.certificaterepository.service.TTPInformationService;
import nl.syrira.core.certificaterepository.service.XMLValidationService;
import nl.syrira.core.util.http.HttpProxyClient;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/** Wires the repository classes as a caller does, for the tests. */
public final class TtpTestSupport {
    /**
     * The schema given to both the client and the shipped reader.
     */
    public static final Resource XSD = new ClassPathResource("otis.xsd");

    private TtpTestSupport() {
    }

    /**
     * The client downloads through a new HttpProxyClient from the given URL and sends the given
     * token as its access token.
     */
    public static OTISClient otisClient(String url, String token) {
        DownloadService downloadService = new DownloadService();
        downloadService.setHttpProxyClient(new HttpProxyClient());
        OTISClient client = new OTISClient(downloadService, new TTPInformationService(), new XMLValidationService());
        client.setOtisUrl(url);
        client.setXsd(XSD);
        client.setAccessToken(token);
        return client;
    }

    public static ShippedCertificates shipped(Path file, String xml) throws IOException {
        // Overwrites any earlier content of the file.
        Files.writeString(file, xml);
        ShippedCertificates shipped = new ShippedCertificates();
        shipped.setTtpInformationService(new TTPInformationService());
        shipped.setXmlValidationService(new XMLValidationService());
        shipped.setXmlFile(new FileSystemResource(file));
        shipped.setXsd(XSD);
        return shipped;
    }

    /** TTP information with a CMT certificate, one CA in all scopes and one destination. */
    public static TTPInformation ttp(X509Certificate cmt, X509Certificate ca, String destination, X509Certificate certificate) {
        TTPInformation info = new TTPInformation();
        info.setCmtCertificate(new CMTCertificate(cmt));
        // The scopes go into a sorted TreeSet. The list is a mutable ArrayList, unlike List.of, so
        // callers can change it later.
        info.setCaCertificates(new ArrayList<>(List.of(new CACertificate(new TreeSet<>(CACertificateScope.allScopes()), ca))));
        // The map key is the destination exactly as given, so a hashed name can be passed to store
        // the entry under its hash.
        info.getDestinationCertificates().put(destination, new DestinationCertificate(destination, certificate));
        return info;
    }
}
