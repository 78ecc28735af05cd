/*
 * Contract for reading the objects in an input stream through an Iterator.
 */
package nl.syrira.core.marshalling;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public interface StreamingUnmarshaller {
    Iterator createIterator(InputStream in) throws IOException;
}
