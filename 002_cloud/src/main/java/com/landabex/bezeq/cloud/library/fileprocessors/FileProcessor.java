/*
 * Base for type-specific file handlers. Each process overload fills the shared file entity with
 * mime, size, key, name and path, then passes the on-disk file through beforeHandle to the
 * subclass's handle. Uploads take mime and size from the upload data, while local files get the
 * mime from Tika detection and the size from the file length. One instance holds one entity, so a
 * later process call overwrites its fields.
 */
package com.landabex.bezeq.cloud.library.fileprocessors;

import com.landabex.bezeq.cloud.base.BaseLibrary;
import com.landabex.bezeq.cloud.entities.file.File;

import io.vertx.ext.web.FileUpload;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.tika.Tika;

public abstract class FileProcessor extends BaseLibrary {

    /**
     * Filled by process and returned by getFile; it is final, so subclasses and callers always see
     * the same object.
     */
    protected final File file = new File();

    public final void process(String fileName, String path) throws FileProcessorException {
        process(new java.io.File(fileName), path);
    }

    public final void process(FileUpload uploadedFile, String path) throws FileProcessorException {
        this.file.setMime(uploadedFile.contentType());
        this.file.setSize(uploadedFile.size());

        String fileKey = generateHash(path + uploadedFile.fileName());
        this.file.setKey(fileKey);
        this.file.setName(uploadedFile.fileName());
        this.file.setPath(path);

        // handle receives the temporary file the upload was stored under, while the entity keeps
        // the client-supplied name.
        java.io.File f = new java.io.File(uploadedFile.uploadedFileName());
        beforeHandle(f);
    }

    /**
     * Hashes the input's default-charset bytes with SHA-1 into 40 lowercase hex characters, so the
     * same path and name always give the same key.
     */
    public static String generateHash(String input) {
        StringBuilder hash = new StringBuilder();

        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] hashedBytes = sha.digest(input.getBytes());
            char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
            for (int idx = 0; idx < hashedBytes.length; ++idx) {
                byte b = hashedBytes[idx];
                // Masking before the shift keeps the index in 0..15 for negative bytes: 0xA3 gives
                // (0xA3 & 0xf0) >> 4 = 10, which is 'a', then 0xA3 & 0x0f = 3, which is '3'.
                hash.append(digits[(b & 0xf0) >> 4]);
                hash.append(digits[b & 0x0f]);
            }
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is required on every Java platform, so this fallback is rarely reached; it
            // yields a decimal hashCode that may start with '-'.
            hash.append(input.hashCode()+"");
        }
        return hash.toString();
    }

    public void process(java.io.File f, String path) throws FileProcessorException {
        try {
            Tika tika = new Tika();
            String mime = tika.detect(f);
            this.file.setMime(mime);
        } catch (IOException e) {
            throw new FileProcessorException(e);
        }

        // File.length() returns 0 when the file does not exist.
        this.file.setSize(f.length());

        String fileKey = generateHash(path + f.getName());
        this.file.setKey(fileKey);
        this.file.setName(f.getName());
        this.file.setPath(path);

        beforeHandle(f);
    }

    /**
     * This runs only after process has set the entity fields, so handle can rely on them.
     */
    private void beforeHandle(java.io.File f) throws FileProcessorException {
        debug("beforeHandle: File Type -> ", this.file.getType());
        debug("beforeHandle: File Mime -> ", this.file.getMime());
        handle(f);
    }

    protected abstract void handle(java.io.File f) throws FileProcessorException;

    public File getFile() {
        return file;
    }
}
