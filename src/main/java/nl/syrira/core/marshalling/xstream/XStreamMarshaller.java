/*
 * Adapts a configured XStream and stream driver to the streaming marshal and unmarshal contracts.
 * Both setXStream and setDriver must be called before createIterator or the single-argument
 * createOutput, because both dereference them. Written objects go inside one root element named by
 * streamElement, and input is exposed as an iterator over the objects read.
 */
package nl.syrira.core.marshalling.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Iterator;

import nl.syrira.core.marshalling.StreamingMarshaller;
import nl.syrira.core.marshalling.StreamingUnmarshaller;
import nl.syrira.core.util.iterators.ObjectInputIterator;

public class XStreamMarshaller implements StreamingMarshaller, StreamingUnmarshaller {

    private XStream xStream;
    /**
     * Default root element name, used unless setStreamElement replaces it.
     */
    private String streamElement = "pseudonomizedPersons";
    private HierarchicalStreamDriver driver;

    public void setXStream(XStream xstream) {
        this.xStream = xstream;
    }

    public void setStreamElement(String streamElement) {
        this.streamElement = streamElement;
    }

    public void setDriver(HierarchicalStreamDriver driver) {
        this.driver = driver;
    }


    public Iterator createIterator(InputStream in) throws IOException {
        return new ObjectInputIterator(xStream.createObjectInputStream(driver.createReader(in)));
    }

    public ObjectOutput createOutput(OutputStream out) throws IOException {
        final HierarchicalStreamWriter writer = driver.createWriter(out);
        final ObjectOutput output = xStream.createObjectOutputStream(writer, streamElement);
        // The raw stream is handed to ClosingObjectOutput together with the XStream output.
        return new ClosingObjectOutput(output, out);
    }

    public ObjectOutput createOutput(OutputStream out, String filename, String idz) throws IOException {
        // The filename and idz variant is not supported here and always throws.
        throw new UnsupportedOperationException();
    }
}
