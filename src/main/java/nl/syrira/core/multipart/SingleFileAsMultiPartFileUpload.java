package nl.syrira.core.multipart;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.List;

import org.apache.commons.fileupload2.core.FileItemFactory;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;

/**
 * A {@link JakartaServletFileUpload} which, when the query string starts with
 * "compact", treats the body of the request as a wrapped multipart stream and
 * parses the inner multipart content through a
 * {@link SingleFileAsMultiPartRequestContext}.
 */
public class SingleFileAsMultiPartFileUpload extends JakartaServletFileUpload {

   private static final byte[] NEW_LINE = { '\r', '\n' };
   private static final String BOUNDARY_MARKER = "--";
   private static final int BUF_SIZE = 1024;

   public SingleFileAsMultiPartFileUpload(final FileItemFactory fileItemFactory) {
      super(fileItemFactory);
   }

   @Override
   public List parseRequest(final HttpServletRequest req) throws FileUploadException {
      // Only query strings starting with "compact" are unwrapped. A null query string goes to
      // standard parsing.
      if(isCompact(req.getQueryString())) {
         return unwrapRequest(req);
      } else {
         return super.parseRequest(req);
      }
   }

   /**
    * Parses the multipart content nested in the outer body, then consumes the rest of the body up
    * to the outer closing boundary. The outer boundary itself never reaches the parser.
    */
   private List unwrapRequest(final HttpServletRequest req) throws FileUploadException {
      //the boundary of the outer request; the inner content uses its own boundary,
      //which has to be read from the stream
      final byte[] boundary = getBoundary(req.getContentType());
      try {
         //we will wrap the original inputstream with one that we can unread from
         final PushbackInputStream stream = new PushbackInputStream(req.getInputStream(), BUF_SIZE);

         // getSubBoundary must run before parsing. It leaves the stream positioned at the inner
         // boundary line.
         final String contentType = "multipart/form-data; boundary=\"" + getSubBoundary(stream) + "\"";
         final String characterEncoding = req.getCharacterEncoding();
         final List items = parseRequest(new SingleFileAsMultiPartRequestContext(
               characterEncoding,
               req.getContentLength(),
               contentType,
               stream));

         // Without a request encoding, the outer boundary is decoded with the platform default
         // charset.
         skipToBoundary(stream, characterEncoding == null ? new String(boundary) : new String(boundary, characterEncoding));
         return items;
      } catch(final IOException exc) {
         // IO failures reach callers unchecked, not as FileUploadException.
         throw new RuntimeException(exc);
      }
   }

   private String getSubBoundary(final PushbackInputStream stream) throws IOException {
      final LineInputStream lines = new LineInputStream(stream);

      //skip the first line, it belongs to the outer request
      lines.readLine();
      String line = null;
      while((line = lines.readLine()) != null) {
         if(line.startsWith(BOUNDARY_MARKER)) {
            //push the line and the newline back into the stream - in reverse
            //order, as the pushback input stream behaves like a stack.
            stream.unread(NEW_LINE);
            stream.unread(line.getBytes());
            // Drops the leading "--", so "--abc" yields the boundary "abc".
            return line.substring(BOUNDARY_MARKER.length());
         }
      }
      // Reached when the stream ends before any line starts with "--".
      throw new IllegalArgumentException("file doesn't contain multipart content.");
   }

   private void skipToBoundary(final InputStream stream, final String boundary) throws IOException {
      //consume the remainder of the stream up to and including the closing boundary of the outer request
      final LineInputStream lines = new LineInputStream(stream);
      final String endBoundaryLine = BOUNDARY_MARKER + boundary + BOUNDARY_MARKER;
      String line = null;
      // If the closing boundary never appears, reading runs to the end of the stream.
      while((line = lines.readLine()) != null && !line.equals(endBoundaryLine)) {
         //skip line
      }
   }

   private boolean isCompact(final String queryString) {
      return queryString != null &&
            queryString.startsWith("compact");
   }
}
