/*
 * Reads a certificate parameters file through a small subclass and checks the parsed fields and
 * the password. It then records a failure, retries from the rewritten file with the password now
 * encrypted, and records success, after which the file can no longer be opened at that path.
 */
package nl.syrira.core.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateParameterPropertiesTest {

    /** The caller's part: where its parameters file lives. */
    static class FileParameters extends CertificateParameterProperties {
        FileParameters(File file) throws IOException {
            super(file);
        }

        @Override
        protected File canonicalInputFile() {
            return null;
        }
    }

    /**
     * Loads a file back as Properties, to inspect what the store calls wrote.
     */
    private static Properties read(File file) throws IOException {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(file)) {
            properties.load(reader);
        }
        return properties;
    }

    @Test
    void readsParametersKeepsThePasswordEncryptedAndMarksTheResult(@TempDir Path dir) throws IOException {
        File file = dir.resolve("certificate.properties").toFile();
        Files.writeString(file.toPath(), "name=Jan \\u00c9\npostalcode=1234AB\ncity=Town\naddress=Street 1\n"
                + "email=jan@example.nl\nactivationcode=abcd\npassword=s3cret\n");

        FileParameters input = new FileParameters(file);
        CertificateParameters parameters = input.createParametersObject();
        assertEquals("Jan \u00c9", parameters.getName());
        assertEquals("1234AB", parameters.getZipcode());
        assertEquals("abcd", parameters.getActivationCode());
        assertNull(parameters.getDepartment());
        assertEquals("s3cret", input.getPassword());
        // The password can be read through getPassword, but not as a plain property under
        // PASSWORD_KEY.
        assertNull(input.getProperty(CertificateParameterProperties.PASSWORD_KEY));

        // Besides result and result.message, the failure store writes the password back with the
        // encrypted: prefix.
        input.storeFailure("no portal");
        Properties stored = read(file);
        assertEquals("fail", stored.getProperty("result"));
        assertEquals("no portal", stored.getProperty("result.message"));
        assertTrue(stored.getProperty("password").startsWith("encrypted:"));

        // A second read of the rewritten file decrypts the password again and still decodes the
        // name.
        FileParameters retry = new FileParameters(file);
        assertEquals("s3cret", retry.getPassword());
        assertEquals("Jan \u00c9", retry.createParametersObject().getName());
        retry.storeSuccess();
        assertEquals("success", read(file).getProperty("result"));
        // After storeSuccess, opening the same path throws FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> new FileParameters(file));
    }
}
