/*
 * Serialises three objects into memory and checks that ObjectInputIterator returns them in order
 * and then signals the end, with hasNext false and next throwing NoSuchElementException.
 */
package nl.syrira.core.util.iterators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class ObjectInputIteratorTest {

    @Test
    void iteratesAllObjectsUntilEndOfStream() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ObjectOutputStream flushes its buffered data before toByteArray is read
        // below.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject("a");
            out.writeObject(42);
            out.writeObject("b");
        }
        ObjectInputIterator iterator = new ObjectInputIterator(
                new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        List<Object> read = new ArrayList<>();
        while (iterator.hasNext() && iterator.hasNext()) { // a second hasNext skips nothing
            read.add(iterator.next());
        }
        assertEquals(List.of("a", 42, "b"), read);
        // Reaching the end of the stream must be reported as false, not as an exception from
        // hasNext.
        assertFalse(iterator.hasNext());
        assertThrows(NoSuchElementException.class, iterator::next);
    }
}
