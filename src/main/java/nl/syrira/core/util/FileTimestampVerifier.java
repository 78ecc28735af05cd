/*
 * Checks once, at construction, whether a file's last-modified time lies within a tolerance of the
 * current clock. When it does not, a warning goes through the overridable log method; isAroundNow
 * only reports the stored result.
 */
package nl.syrira.core.util;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verify that a newly created file has an actual timestamp.
 */
public class FileTimestampVerifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileTimestampVerifier.class);

    private final boolean aroundNow;

    public FileTimestampVerifier(File file, int tolerance, TimeUnit timeUnit) {
        if (!file.exists()) {
            throw new IllegalArgumentException("Non-existent file");
        }
        long timestamp = file.lastModified();
        long now = System.currentTimeMillis();

        // The difference is absolute, so a future timestamp can also fail, and a gap exactly equal
        // to the tolerance counts as outside it.
        this.aroundNow = (Math.abs(now - timestamp) < timeUnit.toMillis(tolerance));
        if (!aroundNow) {
            log(file, timestamp, now);
        }
    }

    /**
     * Called from the constructor, so an override runs before any subclass fields are initialised.
     */
    protected void log(File file, long timestamp, long now) {
        LOGGER.warn("Timestamp issues for file {}, just created and already {} {} old.",
            file.getPath(), now-timestamp, "ms");


    }
    public boolean isAroundNow() {
        return aroundNow;
    }

}
