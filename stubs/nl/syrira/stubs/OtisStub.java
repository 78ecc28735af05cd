// Stand-in for the OTIS server: answers GET ?token=... with the TTP information XML (CMT) built
// from the certificates it is given, or 403 when the token is not the current one-time password
// of its own copy of the secret.
package nl.syrira.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import nl.syrira.core.crypto.impl.TimeBasedOneTimePassword;

public class OtisStub implements AutoCloseable {
    public String algorithm;
    public String salt;
    public X509Certificate cmt;
    /** CA certificate to its scope specifier. */
    public final Map<X509Certificate, String> cas = new LinkedHashMap<>();
    public final Map<String, X509Certificate> destinations = new LinkedHashMap<>();
    /** Destination name to its methods (name to supported). */
    public final Map<String, Map<String, Boolean>> methods = new LinkedHashMap<>();
    private final String secret;
    private final HttpServer server;

    public OtisStub(String secret) throws IOException {
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/otis", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/otis";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        boolean allowed = query.equals("token=" + new TimeBasedOneTimePassword(secret));
        byte[] body = (allowed ? xml() : "forbidden").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(allowed ? 200 : 403, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The TTP information document; a missing CMT certificate leaves out its element. */
    public String xml() {
        StringBuilder xml = new StringBuilder("<CMT><Version>2</Version>");
        if (algorithm != null) {
            xml.append("<Algorithm>").append(algorithm).append("</Algorithm><Salt>").append(salt).append("</Salt>");
        }
        xml.append("<ContactDetails>");
        if (cmt != null) {
            xml.append("<Certificate>").append(pem(cmt)).append("</Certificate>");
        }
        cas.forEach((ca, scope) -> xml.append("<CertificateAuthority scope=\"").append(scope).append("\" cn=\"")
                .append(ca.getSubjectX500Principal().getName()).append("\">").append(pem(ca)).append("</CertificateAuthority>"));
        destinations.forEach((name, cert) -> {
            xml.append("<Destination name=\"").append(name).append("\"><Certificate>").append(pem(cert)).append("</Certificate>");
            methods.getOrDefault(name, Map.of()).forEach((method, supported) -> xml.append("<SupportedMethod name=\"")
                    .append(method).append("\" supported=\"").append(supported).append("\"/>"));
            xml.append("</Destination>");
        });
        return xml.append("</ContactDetails></CMT>").toString();
    }

    private static String pem(X509Certificate certificate) {
        try {
            return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.getEncoded())
                    + "\n-----END CERTIFICATE-----\n";
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
