/*
 * Replaces Spring's standard servlet multipart handling with Commons FileUpload parsing that can
 * also unwrap compact bodies. resolveMultipart builds a SingleFileAsMultiPartFileUpload through
 * newFileUpload for each request, parses the body, and sorts every item into a file map or a
 * parameter map. Both maps are then wrapped in a DefaultMultipartHttpServletRequest.
 */
package nl.syrira.core.multipart;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nl.syrira.core.util.InputStreamMultiPartFile;

import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.fileupload2.core.FileItemFactory;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.support.DefaultMultipartHttpServletRequest;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;

/**
 * Multipart resolver which supplies a {@link SingleFileAsMultiPartFileUpload}
 * as file upload implementation.
 */
public class SingleFileAsMultipartRequestResolver extends StandardServletMultipartResolver {

   /**
    * Within this class it is only called from resolveMultipart, with a fresh factory each time.
    */
   protected JakartaServletFileUpload newFileUpload(final FileItemFactory fileItemFactory) {
      //use our own implementation instead of vanilla fileUpload
      return new SingleFileAsMultiPartFileUpload(fileItemFactory);
   }

   /**
    * Spring 6 calls this rather than newFileUpload: parses with newFileUpload and hands the file
    * items on as MultipartFiles and the form fields as parameters, under their field names.
    */
   @Override
   public MultipartHttpServletRequest resolveMultipart(final HttpServletRequest request) throws MultipartException {
      // Keeps the arrival order and allows several files under one field name.
      final MultiValueMap<String, MultipartFile> files = new LinkedMultiValueMap<>();
      final Map<String, String[]> parameters = new HashMap<>();
      try {
         // The parsed list is raw, hence the Object loop variable and the cast to FileItem.
         for(final Object item : newFileUpload(DiskFileItemFactory.builder().get()).parseRequest(request)) {
            final FileItem fileItem = (FileItem) item;
            if(!fileItem.isFormField()) {
               files.add(fileItem.getFieldName(), new InputStreamMultiPartFile(fileItem.getName(), fileItem.getInputStream(), fileItem.getSize()));
            } else {
               // A repeated field name gets its values appended in arrival order; a second value
               // "b" for a field already holding ["a"] yields ["a", "b"].
               parameters.merge(fileItem.getFieldName(), new String[] {fileItem.getString()}, ArrayUtils::addAll);
            }
         }
      } catch(final IOException exc) {
         // FileUploadException is a subtype of IOException, so parse failures from parseRequest
         // also end up here.
         throw new MultipartException("Could not parse multipart servlet request", exc);
      }
      // The empty map records no per-part content types.
      return new DefaultMultipartHttpServletRequest(request, files, parameters, Collections.emptyMap());
   }
}
