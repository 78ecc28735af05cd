/*
 * Groups short tests of several small utilities, each building its subject directly and checking
 * results or thrown exception types. They cover multipart file adapters over a file and over a
 * stream, property filtering, key generation, collecting XML validation errors, running two
 * methods together, and masking activation codes.
 */
package nl.syrira.core.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGenerator;
import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import com.sun.management.UnixOperatingSystemMXBean;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXParseException;

class SmallPiecesTest {

    @Test
    void multipartFiles(@TempDir Path dir) throws Exception {
        File file = Files.writeString(dir.resolve("report.txt"), "hello").toFile();
        // The adapter takes field name, file and content type; size and original name come from
        // the file.
        FileAsMultipartFile fromFile = new FileAsMultipartFile("upload", file, "text/plain");
        assertEquals("hello 5 report.txt", new String(fromFile.getBytes(), StandardCharsets.UTF_8) + " "
                + fromFile.getSize() + " " + fromFile.getOriginalFilename());
        assertFalse(fromFile.isEmpty());
        // The open descriptor count is read through the Unix MXBean, so the cast requires a JVM on
        // a Unix-like system.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long openFiles = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 100; i++) {
            fromFile.getBytes();
        }
        // Allowing growth below 50 over 100 reads tolerates unrelated descriptors but catches a
        // read that leaves its file open each time.
        assertTrue(os.getOpenFileDescriptorCount() < openFiles + 50, "getBytes leaves its files open");
        // A missing file counts as empty, and transferTo throws UnsupportedOperationException.
        assertTrue(new FileAsMultipartFile("upload", new File(dir.toFile(), "missing"), "text/plain").isEmpty());
        assertThrows(UnsupportedOperationException.class, () -> fromFile.transferTo(new File(dir.toFile(), "copy")));

        InputStreamMultiPartFile fromStream = new InputStreamMultiPartFile("data.bin",
                new ByteArrayInputStream(new byte[] {1, 2, 3}), 3);
        assertArrayEquals(new byte[] {1, 2, 3}, fromStream.getBytes());
        assertEquals(3, fromStream.getSize());
        // The two-argument form, without a size, reports not empty even for an empty stream.
        assertFalse(new InputStreamMultiPartFile("unknown", new ByteArrayInputStream(new byte[0])).isEmpty());
        assertThrows(UnsupportedOperationException.class, () -> fromStream.transferTo(new File(dir.toFile(), "copy")));
    }

    @Test
    void filterablePropertiesDropFilteredKeys() {
        Properties source = new Properties();
        source.setProperty("url", "https://example.test");
        source.setProperty("password", "secret");
        FilterableProperties properties = new FilterableProperties(source, Set.of("password"));
        assertEquals("https://example.test", properties.getProperty("url"));
        // Setting a filtered key returns null and stores nothing, and the same key from the source
        // is hidden as well.
        assertNull(properties.setProperty("password", "other"));
        assertFalse(properties.containsKey("password"));
    }

    @Test
    void keyGeneratorFactoryBeanMakesAesKeyOfAskedSize() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        KeyGeneratorFactoryBean factory = new KeyGeneratorFactoryBean();
        factory.setAlgorithm("AES");
        factory.setProvider("BC");
        factory.setKeySize(256);
        // A 256-bit AES key encodes to 32 bytes; the provider is named BC, which is why Bouncy
        // Castle is registered first.
        assertEquals(32, ((KeyGenerator) factory.getObject()).generateKey().getEncoded().length);
    }

    @Test
    void errorCollectorWrapsTwoValidationErrors() throws Exception {
        String xsd = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='r'><xs:complexType>"
                + "<xs:sequence><xs:element name='n' type='xs:int'/></xs:sequence></xs:complexType></xs:element></xs:schema>";
        Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(new StreamSource(new StringReader(xsd))).newValidator();
        ErrorCollector collector = new ErrorCollector();
        validator.setErrorHandler(collector);
        // Because the collector records errors instead of throwing, validation of x as an int
        // continues and ends with two errors.
        validator.validate(new StreamSource(new StringReader("<r><n>x</n></r>")));
        // With more than one error, the collector throws a wrapper holding the list, and its
        // message ends with the count.
        MultipleSAXParseErrorsException e = assertThrows(MultipleSAXParseErrorsException.class,
                collector::throwInCaseOfErrors);
        assertEquals(2, e.getListOfSaxParseExceptions().size());
        assertTrue(e.getMessage().endsWith("There are 2 errors."), e.getMessage());

        ErrorCollector single = new ErrorCollector();
        SAXParseException only = new SAXParseException("only", null);
        single.error(only);
        // With exactly one error, the original SAXParseException is thrown itself, not wrapped.
        assertSame(only, assertThrows(SAXParseException.class, single::throwInCaseOfErrors));
    }

    @Test
    void coCallRunsBothAndPassesOnExceptions() throws Exception {
        // methodOne waits up to 5 seconds for methodTwo to count the latch down, so execute must
        // let methodTwo run while methodOne is waiting.
        CountDownLatch twoRan = new CountDownLatch(1);
        new CoCall() {
            public void methodOne() throws Exception {
                assertTrue(twoRan.await(5, TimeUnit.SECONDS));
            }

            public void methodTwo() {
                twoRan.countDown();
            }
        }.execute();
        // A checked IOException from methodTwo comes out of execute as itself.
        assertThrows(IOException.class, () -> new CoCall() {
            public void methodOne() {
            }

            public void methodTwo() throws IOException {
                throw new IOException("two");
            }
        }.execute());
        // executeNoCheckedExceptionsExpected wraps a checked exception from methodOne in a
        // RuntimeException that has it as cause.
        RuntimeException wrapped = assertThrows(RuntimeException.class, () -> new CoCall() {
            public void methodOne() throws IOException {
                throw new IOException("one");
            }

            public void methodTwo() {
            }
        }.executeNoCheckedExceptionsExpected());
        assertEquals("one", wrapped.getCause().getMessage());
        // An Error thrown in a method reaches the caller as an ExecutionException with that error
        // as cause.
        ExecutionException failed = assertThrows(ExecutionException.class, () -> new CoCall() {
            public void methodOne() {
            }

            public void methodTwo() {
                throw new AssertionError("two");
            }
        }.execute());
        assertEquals("two", failed.getCause().getMessage());
    }

    @Test
    void activationCodeIsMasked() {
        // The mask keeps up to the first four characters and appends 12 asterisks, so AB keeps
        // both letters; an empty code gives an empty string.
        assertEquals("ABCD************", ActivationCodeUtil.mask("ABCDEFGH"));
        assertEquals("AB************", ActivationCodeUtil.mask("AB"));
        assertEquals("", ActivationCodeUtil.mask(""));
    }
}
