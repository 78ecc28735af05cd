package nl.syrira.core.util.iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Base class for a Java iterator that allows for a peek into the next element. This way it's possible
 * to do a look ahead.
 */

public abstract class AbstractPeekingIterator implements Iterator {

    /**
     * Cached look-ahead element; null means the end has been reached.
     */
    private Object next;
    private boolean forwardCalled;

    @Override
    public boolean hasNext() {
        checkForward();
        return next != null;
    }

    @Override
    public Object next() {
        checkForward();
        if (next == null)
            throw new NoSuchElementException();
        // Clearing the flag makes the following hasNext() or next() fetch a new element.
        forwardCalled = false;
        return next;

    }

    /**
     * Calls forward() at most once per element, so repeated hasNext() calls do not skip elements.
     */
    private void checkForward() {
        if (!forwardCalled) {
            next = forward();
            forwardCalled = true;
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns current returned value.
     * If next() was not called, or false has been returned at hasNext(),
     * result is not defined and could be previous value.
     *
     * @return current value
     */
    protected Object getCurrent() {
        return next;
    }

    /**
     * Returns the next element, or null at the end; a null element therefore ends iteration.
     */
    protected abstract Object forward();

}
