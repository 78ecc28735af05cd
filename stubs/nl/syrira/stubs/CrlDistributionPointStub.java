// Stand-in for a CA's CRL distribution point: serves at GET /crl the CRL that its CA signs, listing
// the revoked serials it is given and its next update nextUpdateIn ms from now; the next `failures`
// requests get 503 instead. OcspResponderStub adds the CA's OCSP responder to the same server.
package nl.syrira.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class CrlDistributionPointStub implements AutoCloseable {
    public final Set<BigInteger> revoked = new CopyOnWriteArraySet<>();
    public volatile long nextUpdateIn = 86_400_000;
    public volatile int failures;
    protected final X509Certificate ca;
    protected final PrivateKey caKey;
    protected final HttpServer server;

    public CrlDistributionPointStub(X509Certificate ca, PrivateKey caKey) throws IOException {
        this.ca = ca;
        this.caKey = caKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/crl", this::handle);
        server.start();
    }

    public String crlUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/crl";
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (failures > 0) {
            failures--;
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        long now = System.currentTimeMillis();
        // Unlike a published CRL, which keeps its content until the next update, this one is
        // rebuilt per request: thisUpdate and every revocation date sit one minute before the
        // request, all reasons are keyCompromise, and no CRL number or authority key identifier is
        // added.
        JcaX509v2CRLBuilder builder = new JcaX509v2CRLBuilder(ca, new Date(now - 60_000));
        builder.setNextUpdate(new Date(now + nextUpdateIn));
        revoked.forEach(serial -> builder.addCRLEntry(serial, new Date(now - 60_000), CRLReason.keyCompromise));
        byte[] body;
        try {
            body = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)).getEncoded();
        } catch (Exception e) {
            throw new IOException(e);
        }
        respond(exchange, body);
    }

    protected static void respond(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
