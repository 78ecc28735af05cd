package nl.syrira.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

/**
 * Replaces the version-check server that OnlineVersionCheck asks: answers each GET with the version
 * lines it is given (newest first), or with the status code it is told to give.
 */
public class VersionCheckServerStub implements AutoCloseable {
    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String body = "";
    private volatile int status = 200;

    public VersionCheckServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, status == 200 ? bytes.length : -1);
            if (status == 200) {
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
    }

    /** Answers 200 with these lines, one per line. */
    public VersionCheckServerStub lines(String... lines) {
        body = String.join("\n", lines) + "\n";
        status = 200;
        return this;
    }

    public VersionCheckServerStub status(int code) {
        status = code;
        return this;
    }

    public int requests() {
        return requests.get();
    }

    public String url(String host) {
        return "http://" + host + ":" + server.getAddress().getPort() + "/version";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
