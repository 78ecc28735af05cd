/*
 * Wraps an ObjectOutput together with the raw stream beneath it. Every write and flush goes to the
 * object output alone. Only close touches the raw stream, and it does so after the object output
 * has closed. A caller can then close this single object to finish the written document and
 * release the underlying stream in the right order.
 */
package nl.syrira.core.marshalling.xstream;

import java.io.IOException;
import java.io.ObjectOutput;
import java.io.OutputStream;

/**
 * Hands every write to the object output; on close it closes that output first, so the closing
 * root element is written, and then the raw stream.
 */
public class ClosingObjectOutput implements ObjectOutput {
    /**
     * Receives every write and flush.
     */
    private final ObjectOutput output;
    /**
     * Used only in close, never written to here.
     */
    private final OutputStream out;

    public ClosingObjectOutput(ObjectOutput output, OutputStream out) {
        this.output = output;
        this.out = out;
    }

    @Override
    public void writeObject(Object obj) throws IOException {
        output.writeObject(obj);
    }

    @Override
    public void write(int b) throws IOException {
        output.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        output.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        output.write(b, off, len);
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        output.writeBoolean(v);
    }

    @Override
    public void writeByte(int v) throws IOException {
        output.writeByte(v);
    }

    @Override
    public void writeShort(int v) throws IOException {
        output.writeShort(v);
    }

    @Override
    public void writeChar(int v) throws IOException {
        output.writeChar(v);
    }

    @Override
    public void writeInt(int v) throws IOException {
        output.writeInt(v);
    }

    @Override
    public void writeLong(long v) throws IOException {
        output.writeLong(v);
    }

    @Override
    public void writeFloat(float v) throws IOException {
        output.writeFloat(v);
    }

    @Override
    public void writeDouble(double v) throws IOException {
        output.writeDouble(v);
    }

    @Override
    public void writeBytes(String s) throws IOException {
        output.writeBytes(s);
    }

    @Override
    public void writeChars(String s) throws IOException {
        output.writeChars(s);
    }

    @Override
    public void writeUTF(String s) throws IOException {
        output.writeUTF(s);
    }

    @Override
    public void flush() throws IOException {
        output.flush();
    }

    @Override
    public void close() throws IOException {
        // The object output must close first, because closing the raw stream first would cut off
        // what the object output still writes when it closes. The finally closes the raw stream
        // even if that first close throws. The first exception then still propagates, unless
        // out.close throws one of its own, which replaces it.
        try {
            output.close();
        } finally {
            out.close();
        }
    }
}
