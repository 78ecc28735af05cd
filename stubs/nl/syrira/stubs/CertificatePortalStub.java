/*
 * Serves every request to /portal from one HttpServer: the form body is split on & and =,
 * URL-decoded, and handed to the synchronized answer method, whose text always goes back with
 * status 200, an exception turning into [FAILED] and its message. State is kept per activation
 * code: createAuthorization refuses a code already seen, createCertificate keeps a CSR whose
 * signature checks out, and the first getCertificate for a kept code answers [RETRY] while later
 * ones issue a certificate from the stub CA.
 */
package nl.syrira.stubs;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import nl.syrira.core.certificate.ActivationcodeRequest;
import nl.syrira.core.certificate.CertificateSupport;
import nl.syrira.core.certificate.selfsigned.SelfSignedRegistrationRequest;
import nl.syrira.core.crypto.Keystore;
import nl.syrira.testsupport.TestCertificates;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Stands in for the certificate portal that CSRServiceImpl posts its forms to (actions hello,
 * createAuthorization, createCertificate, getCertificate, renewCertificate, checkEmailHost). It
 * runs on 127.0.0.1 at a free port, parses SSRR and ACR texts with the project's own parsers and
 * signs CSRs with its own CA key.
 */
public class CertificatePortalStub implements AutoCloseable {
    /** What hello answers. */
    public final Properties hello = new Properties();
    /** Domains whose e-mail hosts checkEmailHost calls valid. */
    public final Set<String> mailDomains = new HashSet<>();
    public final KeyPair caKeys = TestCertificates.keyPair();
    public final X509Certificate ca = TestCertificates.ca("CN=Portal Stub CA,C=NL", caKeys);
    /** The portal's own keystore: it decrypts the ACR texts encrypted to {@link #ca}. */
    public final Keystore keystore = new CertificateSupport().createSyriRaKeystore(caKeys, ca, new X509Certificate[] {ca});
    public volatile SelfSignedRegistrationRequest lastSsrr;
    public volatile ActivationcodeRequest lastAcr;
    /** When each action was first asked for, in milliseconds. */
    public final Map<String, Long> firstCallMillis = new HashMap<>();
    private final Set<String> seenCodes = new HashSet<>();
    private final Map<String, PKCS10CertificationRequest> csrs = new HashMap<>();
    private final Set<String> retried = new HashSet<>();
    private final HttpServer server;

    public CertificatePortalStub() throws IOException {
        hello.setProperty("ready", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/portal", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/portal";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String answer;
        try {
            answer = answer(form);
        } catch (Exception e) {
            answer = "[FAILED] " + e.getMessage();
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private synchronized String answer(Map<String, String> form) throws Exception {
        String code = form.get("activationCode");
        String action = String.valueOf(form.get("action"));
        firstCallMillis.putIfAbsent(action, System.currentTimeMillis());
        switch (action) {
            case "hello":
                return properties(hello);
            case "createAuthorization":
                SelfSignedRegistrationRequest ssrr = SelfSignedRegistrationRequest.parse(form.get("ssrrData"), null);
                if (!seenCodes.add(ssrr.getActivationCode())) {
                    return ssrr.isClientReusedErrorAware() ? "[AC REUSED]" : "[FAILED]";
                }
                lastSsrr = ssrr;
                return "[PENDING]";
            case "createCertificate":
                PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(new StringReader(form.get("csrData"))).readObject();
                if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
                    return "[ACCESS DENIED]";
                }
                seenCodes.add(code);
                csrs.put(code, csr);
                return "[PENDING]";
            case "getCertificate":
                if (!csrs.containsKey(code)) {
                    return "[UNKNOWN]";
                }
                if (retried.add(code)) {
                    return "[RETRY]";
                }
                JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(csrs.get(code));
                return pem(TestCertificates.issue(request.getSubject().toString(), request.getPublicKey())
                        .by(ca, caKeys.getPrivate()).build());
            case "renewCertificate":
                lastAcr = ActivationcodeRequest.parse(form.get("acrData"), keystore);
                Properties result = new Properties();
                result.setProperty("result", "success");
                return properties(result);
            case "checkEmailHost":
                return mailDomains.contains(form.get("email").replaceFirst(".*@", "")) ? "VALID" : "INVALID:1";
            default:
                return "[UNKNOWN]";
        }
    }

    private static String properties(Properties properties) throws IOException {
        StringWriter writer = new StringWriter();
        properties.store(writer, null);
        return writer.toString();
    }

    private static String pem(Object object) throws IOException {
        StringWriter writer = new StringWriter();
        try (JcaPEMWriter pem = new JcaPEMWriter(writer)) {
            pem.writeObject(object);
        }
        return writer.toString();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
