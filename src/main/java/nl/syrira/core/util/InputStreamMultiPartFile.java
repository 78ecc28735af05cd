/*
 * Wraps an already open input stream as a Spring MultipartFile, using the name as both name and
 * original filename. The content type is fixed, and the size is either supplied by the caller or
 * -1 when unknown. getInputStream returns the same stream that getBytes reads to its end, so a
 * second read sees only what remains. Neither method closes the stream.
 */
package nl.syrira.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.web.multipart.MultipartFile;

public class InputStreamMultiPartFile implements MultipartFile {

    /**
     * Returned by getSize when the two-argument constructor is used.
     */
    public static final long FILE_SIZE_UNKNOWN = -1;
    private        String      name;
    private InputStream content;
    private final long        fileSize;

    public InputStreamMultiPartFile(final String name,
                                    final InputStream content,
                                    final long fileSize) {
        this.name = name;
        this.content = content;
        this.fileSize = fileSize;
    }

    public InputStreamMultiPartFile(final String name,
                                    final InputStream content) {
        this(name,content, FILE_SIZE_UNKNOWN);

    }

    @Override
    public byte[] getBytes() throws IOException {
        return IOUtils.toByteArray(content);
    }

    @Override
    public String getContentType() {
        return "application/octet-stream; charset=ISO-8859-1";
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return content;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getOriginalFilename() {
        return name;
    }

    @Override
    public long getSize() {
        // Reported as given and never checked against the number of bytes the stream actually
        // holds.
        return fileSize;
    }

    @Override
    public boolean isEmpty() {
        // an unknown size is not considered empty
        return getSize() == 0;
    }

    @Override
    public void transferTo(final File dest)
        throws IOException, IllegalStateException {
        throw new UnsupportedOperationException();
    }
}
