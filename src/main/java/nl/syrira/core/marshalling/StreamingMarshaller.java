/*
 * Contract for opening an ObjectOutput over a stream, optionally tagged with a filename and idz.
 */
package nl.syrira.core.marshalling;

import java.io.IOException;
import java.io.ObjectOutput;
import java.io.OutputStream;

public interface StreamingMarshaller {

    ObjectOutput createOutput(OutputStream out, String filename, String idz) throws IOException;
    ObjectOutput createOutput(OutputStream out) throws IOException;
}
