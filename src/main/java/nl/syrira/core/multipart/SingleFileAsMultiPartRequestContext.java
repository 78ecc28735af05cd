package nl.syrira.core.multipart;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload2.core.RequestContext;

/**
 * The {@link SingleFileAsMultiPartRequestContext} implementation presents
 * a stream (from a file or from a request) containing multipart content as
 * a multipart request, using the boundary found in that content.
 */
public class SingleFileAsMultiPartRequestContext implements RequestContext {

   public static final String CHARACTER_ENCODING = "US-ASCII";

   private static final String BOUNDARY_MARKER = "--";

   private final String characterEncoding;
   private final int contentLength;
   private final String contentType;
   private final InputStream stream;

   /**
    * Reads the file on a separate stream only to find the boundary, so the context's own stream
    * stays at the start.
    */
   private static String getContentType(final File file) throws  IOException  {
      final BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(file));
      try {
         return "multipart/form-data; boundary=\"" + getSubBoundary(inStream) + "\"";
      } finally {
         //this will close the wrapped file stream as well
         inStream.close();
      }
   }

   private static String getSubBoundary(final InputStream inputStream) throws IOException {
      String result = null;
      final LineInputStream lines = new LineInputStream(inputStream);
      String line = null;
      // readLine runs before the result check, so one line past the boundary line is consumed. The
      // stream is discarded afterwards anyway.
      while((line = lines.readLine()) != null && result == null) {
         if(line.startsWith(BOUNDARY_MARKER)) {
            //the first line starting with the boundary marker holds the boundary
            result = line.substring(BOUNDARY_MARKER.length());
         }
      }
      if(result == null) {
         // Thrown when no line starts with "--", including for an empty stream.
         throw new IOException("Stream does not contain multipart content!");
      }
      return result;
   }

   /**
    * This constructor will be used when we are dealing with an actual file.
    * <p>
    * Note that the encoding is assumed to be US-ASCII.
    * @param file
    * @throws java.io.IOException
    */
   public SingleFileAsMultiPartRequestContext(final File file) throws IOException {
      this.characterEncoding = CHARACTER_ENCODING;
      this.contentLength = (int) file.length();
      // The content type comes from a second, independent read of the file, before this.stream
      // is opened, so a file without a boundary leaves no stream open.
      this.contentType = getContentType(file);
      // This stream is handed to the parser open; this class never closes it.
      this.stream = new BufferedInputStream(new FileInputStream(file));
   }

   /**
    * This constructor will be used when we are dealing with a request from a web client.
    * @param characterEncoding
    * @param contentLength
    * @param contentType
    * @param stream
    */
   public SingleFileAsMultiPartRequestContext(
         final String characterEncoding,
         final int contentLength,
         final String contentType,
         final InputStream stream) {
      this.characterEncoding = characterEncoding;
      this.contentLength = contentLength;
      this.contentType = contentType;
      this.stream = stream;
   }

   public String getCharacterEncoding() {
      return this.characterEncoding;
   }

   public long getContentLength() {
      return this.contentLength;
   }

   public String getContentType() {
      return this.contentType;
   }

   public InputStream getInputStream() throws IOException {
      return this.stream;
   }

   /**
    * Always presents the content as form-data, never as multipart/related.
    */
   public boolean isMultipartRelated() {
      return false;
   }
}
