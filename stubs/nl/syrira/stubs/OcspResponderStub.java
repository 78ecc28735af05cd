// Stand-in for a CA's OCSP responder: answers OCSP requests (POST, or GET with the request in the
// path) for its CA's certificates, good or revoked, signed by the CA with BouncyCastle's builder.
// The same server serves the CA's CRL (see CrlDistributionPointStub) from the same revoked serials.
package nl.syrira.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import com.sun.net.httpserver.HttpExchange;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class OcspResponderStub extends CrlDistributionPointStub {

    public OcspResponderStub(X509Certificate ca, PrivateKey caKey) throws IOException {
        super(ca, caKey);
        server.createContext("/ocsp", this::answer);
    }

    public String ocspUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp";
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] request;
        if ("POST".equals(exchange.getRequestMethod())) {
            try (InputStream in = exchange.getRequestBody()) {
                request = in.readAllBytes();
            }
        } else {
            String path = exchange.getRequestURI().getRawPath().substring("/ocsp/".length());
            request = Base64.getDecoder().decode(URLDecoder.decode(path, StandardCharsets.UTF_8));
        }
        byte[] body;
        try {
            BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(
                    new RespID(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded())));
            for (Req req : new OCSPReq(request).getRequestList()) {
                // Only the serial is checked, not the issuer hashes in the CertID, so a
                // certificate from any CA is answered good unless its serial is listed, where a
                // real responder answers unknown for certificates it does not serve; revocation
                // time is always one minute before the request.
                boolean isRevoked = revoked.contains(req.getCertID().getSerialNumber());
                builder.addResponse(req.getCertID(), isRevoked
                        ? new RevokedStatus(new Date(System.currentTimeMillis() - 60_000), CRLReason.keyCompromise)
                        : CertificateStatus.GOOD);
            }
            body = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey), null, new Date())).getEncoded();
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/ocsp-response");
        respond(exchange, body);
    }
}
