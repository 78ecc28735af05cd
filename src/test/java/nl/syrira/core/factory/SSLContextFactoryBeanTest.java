/*
 * Runs a real TLS handshake on the loopback address to check that SSLContextFactoryBean presents
 * the client certificate only when two-way SSL is enabled. A hand-built server socket demands
 * client authentication and trusts only the test client certificate. The client side is assembled
 * through SSLContextFactoryBean and SSLSocketFactoryFactoryBean from a PKCS12 file. The client
 * trusts the server through the javax.net.ssl trust store system properties, which are set before
 * connecting and cleared afterwards. Each connect call serves one accept on a background task and
 * reads the single byte the server writes after a successful handshake.
 */
package nl.syrira.core.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import nl.syrira.core.crypto.impl.TestIdentity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSLContextFactoryBeanTest {

    @Test
    void handshakeWithClientCertificateOnlyWhenTwoWaySslIsOn(@TempDir Path dir) throws Exception {
        TestIdentity server = TestIdentity.of("CN=localhost");
        TestIdentity client = TestIdentity.of("CN=Client");
        // The client identity goes to a PKCS12 file because the bean is given a file: location,
        // not a key store object.
        Path clientStore = Files.write(dir.resolve("client.p12"), client.store("PKCS12"));
        // the client trusts the server through the JDK's default trust store settings
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store, which then holds the server certificate as its
        // only trusted entry.
        trusted.load(null, null);
        trusted.setCertificateEntry("server", server.certificate());
        Path trustStore = dir.resolve("trust.p12");
        try (var out = Files.newOutputStream(trustStore)) {
            trusted.store(out, TestIdentity.PASSWORD.toCharArray());
        }
        // These properties are JVM-wide, so the finally block clears them even when an assertion
        // fails.
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", TestIdentity.PASSWORD);
        try (SSLServerSocket serverSocket = serverSocket(server, client)) {
            // With two-way SSL on, the client certificate is accepted and the byte value 1 is
            // read. With it off, no certificate is sent, the required client auth fails the
            // handshake, and the client gets an IOException.
            assertEquals(1, connect(serverSocket, true, clientStore));
            assertThrows(IOException.class, () -> connect(serverSocket, false, clientStore));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    /**
     * Builds the server socket: its key comes from a PKCS12 copy of the server identity, and its
     * trust store holds only the client certificate. Port 0 lets the system pick a free port, and
     * a backlog of 1 is enough because each connect waits for its single accept.
     */
    private static SSLServerSocket serverSocket(TestIdentity server, TestIdentity client) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        KeyStore serverStore = KeyStore.getInstance("PKCS12");
        serverStore.load(new ByteArrayInputStream(server.store("PKCS12")), TestIdentity.PASSWORD.toCharArray());
        keys.init(serverStore, TestIdentity.PASSWORD.toCharArray());
        KeyStore clients = KeyStore.getInstance("PKCS12");
        clients.load(null, null);
        clients.setCertificateEntry("client", client.certificate());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(clients);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1,
                InetAddress.getLoopbackAddress());
        // Requiring client auth is what makes the handshake fail when the client sends no
        // certificate.
        socket.setNeedClientAuth(true);
        return socket;
    }

    /** Connects through the beans; the server writes one byte once it accepted the client. */
    private static int connect(SSLServerSocket serverSocket, boolean twoWay, Path clientStore) throws Exception {
        // Accept runs on a background task because it blocks until the client below connects.
        CompletableFuture<Void> accepted = CompletableFuture.runAsync(() -> {
            try (SSLSocket socket = (SSLSocket) serverSocket.accept()) {
                socket.getOutputStream().write(1);
                socket.getOutputStream().flush();
            } catch (IOException ignored) {
                // the client sees the refused handshake
            }
        });
        SSLContextFactoryBean contextBean = new SSLContextFactoryBean();
        contextBean.setEnableTwoWaySsl(twoWay);
        contextBean.setKeystoreType("PKCS12");
        contextBean.setKeystore1("file:" + clientStore);
        contextBean.setPassword1(TestIdentity.PASSWORD);
        contextBean.afterPropertiesSet();
        SSLSocketFactoryFactoryBean factoryBean = new SSLSocketFactoryFactoryBean();
        factoryBean.setSslContext((SSLContext) contextBean.getObject());
        factoryBean.afterPropertiesSet();
        try (SSLSocket socket = (SSLSocket) ((SSLSocketFactory) factoryBean.getObject())
                .createSocket(serverSocket.getInetAddress(), serverSocket.getLocalPort())) {
            // Returns the byte the server wrote, or throws when the handshake was refused.
            return socket.getInputStream().read();
        } finally {
            // Joining waits for the server task, so the next connect call does not overlap with
            // this accept.
            accepted.join();
        }
    }
}
