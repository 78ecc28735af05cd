/*
 * Unlike a real forward proxy, it refetches each target as a fresh GET, so the client's method,
 * headers and body are lost, the target's response headers are not passed back, and redirects are
 * followed here instead of returned.
 */
package nl.syrira.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

/**
 * Replaces the HTTP forward proxy a site puts between the library and the internet: demands Basic
 * proxy credentials (407 without them) and forwards plain-HTTP GET requests to their target.
 */
public class ForwardProxyStub implements AutoCloseable {
    private final HttpServer server;
    private final AtomicInteger forwarded = new AtomicInteger();

    public ForwardProxyStub(String user, String password) throws IOException {
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                exchange.sendResponseHeaders(407, -1);
                exchange.close();
                return;
            }
            HttpURLConnection target = (HttpURLConnection) exchange.getRequestURI().toURL()
                    .openConnection(Proxy.NO_PROXY);
            int code = target.getResponseCode();
            try (InputStream in = code < 400 ? target.getInputStream() : target.getErrorStream()) {
                byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
                forwarded.incrementAndGet();
                exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
    }

    public int forwarded() {
        return forwarded.get();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
