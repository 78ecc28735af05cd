package nl.syrira.core.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads lines byte by byte, without reading ahead, so the wrapped stream stands right after the
 * line that was read.
 */
public class LineInputStream {
   private final InputStream in;

   public LineInputStream(final InputStream in) {
      this.in = in;
   }

   /**
    * @return the next line without CR/LF, or null at the end of the stream
    */
   public String readLine() throws IOException {
      final ByteArrayOutputStream line = new ByteArrayOutputStream();
      int b;
      while((b = in.read()) != -1 && b != '\n') {
         line.write(b);
      }
      if(b == -1 && line.size() == 0) {
         return null;
      }
      final byte[] bytes = line.toByteArray();
      final int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
      return new String(bytes, 0, length);
   }
}
