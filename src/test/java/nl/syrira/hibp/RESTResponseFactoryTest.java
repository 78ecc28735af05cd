/*
 * Checks that RESTResponseFactory gets an answer when either its proxy URL or its default URL
 * answers, and throws UncheckedIOException when neither does. The local stub is built from a
 * password list, so a password's breach count is how often it occurs there: 2 for one listed
 * twice, 0 for one absent.
 */
package nl.syrira.hibp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.List;

import nl.syrira.stubs.PwnedPasswordsRangeStub;

import org.junit.jupiter.api.Test;

class RESTResponseFactoryTest {

    /**
     * Binds a free port and closes it at once, so the URL points at a port with nothing listening
     * on it any more.
     */
    private static String deadUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/range/";
        }
    }

    /**
     * Hashes the password to SHA-1, lets the factory look that hash up, and wraps the hash and
     * answer in a PasswordStatus.
     */
    private static PasswordStatus status(RESTResponseFactory factory, String password) {
        String sha1 = PasswordStatus.stringToSHA1(password);
        return new PasswordStatus(sha1, factory.create(sha1));
    }

    @Test
    void gzipRangeAnswerFromDefaultUrlAfterDeadProxyTellsListedFromUnlisted() throws Exception {
        try (PwnedPasswordsRangeStub stub = new PwnedPasswordsRangeStub(List.of("hunter2", "letmein", "hunter2"))) {
            RESTResponseFactory factory = new RESTResponseFactory();
            factory.proxyUrl = deadUrl();
            factory.defaultHIBPUrl = stub.url();

            PasswordStatus listed = status(factory, "hunter2");
            assertTrue(listed.isPowned());
            assertEquals(2, listed.getBreaches());
            PasswordStatus unlisted = status(factory, "correct horse battery staple");
            assertFalse(unlisted.isPowned());
            assertEquals(0, unlisted.getBreaches());

            RESTResponseFactory viaProxy = new RESTResponseFactory();
            viaProxy.proxyUrl = stub.url();
            viaProxy.defaultHIBPUrl = deadUrl();
            assertEquals(1, status(viaProxy, "letmein").getBreaches());

            viaProxy.proxyUrl = deadUrl();
            assertThrows(UncheckedIOException.class, () -> status(viaProxy, "letmein"));
        }
    }
}
