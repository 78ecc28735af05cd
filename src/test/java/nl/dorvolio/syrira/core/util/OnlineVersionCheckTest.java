/*
 * Runs OnlineVersionCheck against a VersionCheckServerStub. It covers messages for the current
 * version, the disk cache, the mandatory, stopped and suspended answers, a server error, and the
 * setting that turns the check off.
 */
package nl.dorvolio.syrira.core.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import nl.syrira.core.util.http.HttpProxyClient;
import nl.syrira.stubs.VersionCheckServerStub;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.support.StaticApplicationContext;

class OnlineVersionCheckTest {
    @TempDir
    Path cacheDir;

    /**
     * Builds a check and starts it with a context refresh event. The results are read right after.
     * A null cacheDir leaves the cache directory unset.
     */
    private static OnlineVersionCheck check(String url, String version, Path cacheDir) {
        OnlineVersionCheck check = new OnlineVersionCheck();
        check.setCurrentAppVersion(version);
        check.setServiceVersionCheckUrl(url);
        check.setHttpProxyClient(new HttpProxyClient());
        if (cacheDir != null) {
            check.setCacheDir(cacheDir.toString());
        }
        check.onApplicationEvent(new ContextRefreshedEvent(new StaticApplicationContext()));
        return check;
    }

    @Test
    void newerVersionWithMessagesAndSecondCheckReadsDiskCache() throws Exception {
        // Each answer line reads version || url || flag || message.
        try (VersionCheckServerStub server = new VersionCheckServerStub().lines(
                "2.0.0 || https://dl.test/2.0.0 || prio || Please update",
                "1.0.0 || https://dl.test/notes || other || Known issue")) {
            String url = server.url("127.0.0.1");
            // The second pass makes a new check with the same cache directory. The single server
            // request counted afterwards shows it read the cached answer.
            for (int i = 0; i < 2; i++) {
                OnlineVersionCheck check = check(url, "1.0.0", cacheDir);
                assertTrue(check.isNewVersionAvailable());
                assertFalse(check.isNewVersionMandatory() || check.isStopped() || check.isConnectionError());
                // With false, the message and URL of the 1.0.0 line come back. With true, an array
                // of two nulls comes back.
                assertArrayEquals(new String[] {"Known issue", "https://dl.test/notes"},
                        check.getMessageAndURLForCurrentVersion(false));
                assertArrayEquals(new String[2], check.getMessageAndURLForCurrentVersion(true));
            }
            assertEquals(1, server.requests());
        }
    }

    @Test
    void markersMandatoryAndServerError() throws Exception {
        try (VersionCheckServerStub server = new VersionCheckServerStub()) {
            String url = server.url("127.0.0.1");
            server.lines("2.0.0", "1.5.0");
            assertTrue(check(url, "1.0.0", null).isNewVersionMandatory());
            server.lines("_stopped");
            assertTrue(check(url, "1.0.0", null).isStopped());
            server.lines("_suspended");
            assertTrue(check(url, "1.0.0", cacheDir).isSuspended());
            assertTrue(check(url, "1.0.0", cacheDir).isSuspended());
            // Four requests: from the mandatory check, the stopped check, and both suspended
            // checks. So the second suspended check did not read a cached answer.
            assertEquals(4, server.requests()); // a suspended answer is not cached
            server.status(500);
            // A 500 status is reported as a connection error with an error set, not as an
            // exception.
            OnlineVersionCheck failed = check(url, "1.0.0", null);
            assertTrue(failed.isConnectionError());
            assertNotNull(failed.getError());
        }
    }

    @Test
    void noVersionCheckSendsNoRequest() {
        // The NO_VERSION_CHECK url reports the current version as the newest, with no connection
        // error.
        OnlineVersionCheck check = check(OnlineVersionCheck.NO_VERSION_CHECK, "1.0.0", cacheDir);
        assertEquals("1.0.0", check.getNewestAvailableAppVersion());
        assertFalse(check.isNewVersionAvailable() || check.isConnectionError());
    }
}
