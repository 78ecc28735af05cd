/*
 * Stores a property through one PropertyHandler, then reads it back through a second handler on
 * the same directory and file. This shows that stored values win over defaults and that defaults
 * fill missing keys.
 */
package nl.dorvolio.syrira.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyHandlerTest {

    @Test
    void storedValuesLoadAgainAndDefaultsFillMissingKeys(@TempDir Path dir) {
        // The writer has empty defaults, so only colour is stored.
        PropertyHandler writer = new PropertyHandler(dir.toString(), "app.properties", new Properties(), "test");
        writer.setProperty("colour", "blue");
        writer.storeProperties();

        Properties defaults = new Properties();
        defaults.setProperty("colour", "red");
        defaults.setProperty("size", "large");
        PropertyHandler reader = new PropertyHandler(dir.toString(), "app.properties", defaults, "test");
        // The stored blue wins over the default red. size comes only from the defaults. shape is
        // in neither, so the call's own fallback is returned.
        assertEquals("blue", reader.getProperty("colour"));
        assertEquals("large", reader.getProperty("size"));
        assertEquals("none", reader.getProperty("shape", "none"));
    }
}
