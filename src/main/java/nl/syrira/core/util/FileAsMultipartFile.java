/*
 * Adapts a file on disk to Spring's MultipartFile. The name and content type are returned exactly
 * as the caller passed them. The original filename, size and contents are read from the file on
 * each call, so they follow its current state.
 */
package nl.syrira.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Utility class to treat files as MultipartFiles.
 */
public class FileAsMultipartFile implements MultipartFile {

    private final File   file;
    private final String contentType;
    private final String name;

    public FileAsMultipartFile(
        final String name, final File file, final String contentType) {
        this.name = name;
        this.file = file;
        this.contentType = contentType;
    }

    @Override
    public byte[] getBytes() throws IOException {
        // Each call opens a fresh stream through getInputStream, and try-with-resources closes it
        // once all bytes are copied.
        try (InputStream in = getInputStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getOriginalFilename() {
        return file.getName();
    }

    @Override
    public long getSize() {
        return file.length();
    }

    @Override
    public boolean isEmpty() {
        // A missing file counts as empty, just like an existing zero-length file.
        return !file.exists() || file.length() == 0;
    }

    @Override
    public void transferTo(final File file)
        throws IOException, IllegalStateException {
        throw new UnsupportedOperationException();
    }
}
