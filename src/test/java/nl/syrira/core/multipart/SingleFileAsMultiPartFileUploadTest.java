/*
 * Checks that a multipart body nested inside the single file part of a multipart request can be
 * unwrapped. The requests here wrap content in an outer part with boundary outer. INNER is a
 * complete multipart body with boundary inner, holding one file field doc named a.txt. The tests
 * go through SingleFileAsMultiPartFileUpload, on requests and on a file context, and through
 * SingleFileAsMultipartRequestResolver, comparing field, file name and content of what comes out.
 */
package nl.syrira.core.multipart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

class SingleFileAsMultiPartFileUploadTest {

    /**
     * A full one-part multipart body, used both as the content of the outer file part and directly
     * as a request or file body.
     */
    private static final String INNER = "--inner\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"a.txt\"\r\n"
            + "\r\nhello\r\n--inner--\r\n";

    private final SingleFileAsMultiPartFileUpload upload = new SingleFileAsMultiPartFileUpload(
            DiskFileItemFactory.builder().get());

    /**
     * Besides the content, only the query string varies; it decides between unwrapping and plain
     * parsing.
     */
    private static MockHttpServletRequest request(String query, String content) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload");
        request.setQueryString(query);
        request.setContentType("multipart/form-data; boundary=outer");
        request.setContent(("--outer\r\nContent-Disposition: form-data; name=\"file\"; filename=\"wrapped.bin\"\r\n\r\n"
                + content + "\r\n--outer--\r\n").getBytes(StandardCharsets.US_ASCII));
        return request;
    }

    /**
     * Expects exactly one item and compares its field, file name and bytes read as US-ASCII.
     */
    private static void assertSingleItem(List<?> items, String field, String name, String content) {
        assertEquals(1, items.size());
        FileItem<?> item = (FileItem<?>) items.get(0);
        assertEquals(field, item.getFieldName());
        assertEquals(name, item.getName());
        assertEquals(content, new String(item.get(), StandardCharsets.US_ASCII));
    }

    @Test
    void compactRequestGivesTheInnerItemsAndPlainRequestTheUsualOnes() throws Exception {
        // With compact=1 the parser yields the inner doc part. With an unrelated query, the outer
        // file part comes back with its content unchanged.
        assertSingleItem(upload.parseRequest(request("compact=1", INNER)), "doc", "a.txt", "hello");
        assertSingleItem(upload.parseRequest(request("x=1", "hello")), "file", "wrapped.bin", "hello");
    }

    @Test
    void fileContextParsesTheMultipartContentOfAFile(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("upload.mp"), INNER);
        // A file context reads the file itself as a multipart body, giving its single doc item.
        assertSingleItem(upload.parseRequest(new SingleFileAsMultiPartRequestContext(file.toFile())), "doc", "a.txt",
                "hello");
    }

    @Test
    void resolverUnwrapsCompactRequestAndKeepsTheFieldsOfAPlainForm() throws Exception {
        // A bare compact key without a value also selects unwrapping.
        MultipartFile file = new SingleFileAsMultipartRequestResolver().resolveMultipart(request("compact", INNER))
                .getFile("doc");
        assertEquals("a.txt", file.getOriginalFilename());
        assertEquals("hello", new String(file.getBytes(), StandardCharsets.US_ASCII));

        // A plain form with a text field and a file keeps both, so without the compact query the
        // resolver parses the request as ordinary multipart.
        MockHttpServletRequest form = new MockHttpServletRequest("POST", "/upload");
        form.setContentType("multipart/form-data; boundary=inner");
        form.setContent(("--inner\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nremark\r\n" + INNER)
                .getBytes(StandardCharsets.US_ASCII));
        MultipartHttpServletRequest resolved = new SingleFileAsMultipartRequestResolver().resolveMultipart(form);
        assertEquals("remark", resolved.getParameter("note"));
        assertEquals("a.txt", resolved.getFile("doc").getOriginalFilename());
    }
}
