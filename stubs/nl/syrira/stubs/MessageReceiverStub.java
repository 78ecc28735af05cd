package nl.syrira.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

/**
 * Replaces the receiving end that HttpClientMessageSender posts its messages to: takes the POST,
 * keeps its body and answers the status it is told to.
 */
public class MessageReceiverStub implements AutoCloseable {
    private final HttpServer server;
    private volatile String body;

    public MessageReceiverStub(int status) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    public String body() {
        return body;
    }

    public URL url() throws IOException {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/messages");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
