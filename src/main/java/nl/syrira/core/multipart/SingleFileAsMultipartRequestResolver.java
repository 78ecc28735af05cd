package nl.syrira.core.multipart;

import org.apache.commons.fileupload2.core.FileItemFactory;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;

/**
 * Multipart resolver which supplies a {@link SingleFileAsMultiPartFileUpload}
 * as file upload implementation.
 */
public class SingleFileAsMultipartRequestResolver extends StandardServletMultipartResolver {

   /**
    * Supplies the upload class that unwraps bodies whose query string starts with "compact"; other
    * requests are parsed as usual.
    */
   protected JakartaServletFileUpload newFileUpload(final FileItemFactory fileItemFactory) {
      //use our own implementation instead of vanilla fileUpload
      return new SingleFileAsMultiPartFileUpload(fileItemFactory);
   }
}
