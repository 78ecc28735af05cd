/*
 * Checks that FileTimestampVerifier tells whether a file's last-modified time lies within a
 * tolerance of now, and that it refuses a file that does not exist.
 */
package nl.syrira.core.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTimestampVerifierTest {

    @Test
    void recentFileIsAroundNowAnOldOneIsNot(@TempDir Path dir) throws Exception {
        File file = Files.writeString(dir.resolve("new.txt"), "x").toFile();
        assertTrue(new FileTimestampVerifier(file, 5, TimeUnit.SECONDS).isAroundNow());
        // Moving the timestamp an hour back puts it far outside the 5-second tolerance.
        file.setLastModified(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1));
        assertFalse(new FileTimestampVerifier(file, 5, TimeUnit.SECONDS).isAroundNow());
        // A missing file is refused already in the constructor.
        assertThrows(IllegalArgumentException.class,
                () -> new FileTimestampVerifier(new File(dir.toFile(), "missing"), 5, TimeUnit.SECONDS));
    }
}
