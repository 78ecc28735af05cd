/*
 * Feeds AbstractPeekingIterator one object at a time from an ObjectInputStream. forward is the
 * single read step.
 */
package nl.syrira.core.util.iterators;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UncheckedIOException;

/**
 * Iterates over the objects of an {@link ObjectInputStream} until the end of the stream.
 */
public class ObjectInputIterator extends AbstractPeekingIterator {
    private final ObjectInputStream in;

    public ObjectInputIterator(ObjectInputStream in) {
        this.in = in;
    }

    @Override
    protected Object forward() {
        try {
            return in.readObject();
        } catch (EOFException e) {
            return null;
        } catch (IOException e) {
            // Checked failures are rethrown unchecked, because forward declares none.
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
