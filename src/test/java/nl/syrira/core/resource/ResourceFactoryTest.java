/*
 * Checks that ResourceFactory picks a class path resource for a classpath: prefix, and a file
 * resource both for a file: prefix and for a bare path.
 */
package nl.syrira.core.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.ClassPathResource;

class ResourceFactoryTest {

    @Test
    void prefixesChooseTheResourceKind(@TempDir Path dir) throws Exception {
        ResourceFactory factory = new ResourceFactory();
        Path file = Files.writeString(dir.resolve("data.txt"), "x");

        // The class path resource keeps the path without its prefix and finds the factory's own
        // class file.
        ClassPathResource classpath = (ClassPathResource) factory.create("classpath:nl/syrira/core/resource/ResourceFactory.class");
        assertTrue(classpath.exists());
        assertEquals("nl/syrira/core/resource/ResourceFactory.class", classpath.getPath());
        assertEquals(file.toFile(), factory.create("file:" + file).getFile());
        assertEquals(file.toFile(), factory.create(file.toString()).getFile());
    }
}
