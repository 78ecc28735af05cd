package nl.syrira.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for the pwned-passwords range API (GET <base>/range/PREFIX): answers SUFFIX:COUNT lines
 * for the SHA-1 hashes of its own password list (COUNT = how often a password is listed), adds
 * padding lines "...:0" when asked (Add-Padding) and gzips the answer when accept-encoding asks.
 */
public class PwnedPasswordsRangeStub implements AutoCloseable {
    private final HttpServer server;

    public PwnedPasswordsRangeStub(List<String> passwords) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/range/", exchange -> answer(exchange, passwords));
        server.start();
    }

    /** Base URL to which the five hex characters of the hash are appended. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/range/";
    }

    private static void answer(HttpExchange exchange, List<String> passwords) throws IOException {
        String prefix = exchange.getRequestURI().getPath().substring("/range/".length()).toUpperCase();
        StringBuilder body = new StringBuilder();
        passwords.stream().map(p -> DigestUtils.sha1Hex(p).toUpperCase()).filter(h -> h.startsWith(prefix))
                .collect(Collectors.groupingBy(h -> h, Collectors.counting()))
                .forEach((h, n) -> body.append(h.substring(prefix.length())).append(':').append(n).append("\r\n"));
        if ("true".equals(exchange.getRequestHeaders().getFirst("Add-Padding"))) {
            SecureRandom random = new SecureRandom();
            for (int i = 0; i < 5; i++) {
                byte[] suffix = new byte[18];
                random.nextBytes(suffix);
                body.append(HexFormat.of().withUpperCase().formatHex(suffix), 1, 36).append(":0\r\n");
            }
        }
        String encoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        boolean gzip = encoding != null && encoding.contains("gzip");
        if (gzip) {
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
            out.write(body.toString().getBytes(StandardCharsets.US_ASCII));
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
