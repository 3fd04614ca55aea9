/*
 * Base for type-specific handlers built on the Rx web types. Each process overload fills one
 * shared file entity with mime, size, key, name and path, then calls beforeHandle, which logs and
 * hands the on-disk file to the subclass's handle. It follows the same flow as FileProcessor,
 * except that generated keys also carry the current time, so the same path and name give different
 * keys on calls made in different milliseconds.
 */
package com.landabex.bezeq.cloud.library.fileprocessors;

import com.landabex.bezeq.cloud.base.BaseRxLibrary;
import com.landabex.bezeq.cloud.entities.file.File;

import io.vertx.rxjava.ext.web.FileUpload;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.tika.Tika;

public abstract class FileRxProcessor extends BaseRxLibrary {

    protected final File file = new File();

    public final void process(String fileName, String path) throws FileProcessorException {
        process(new java.io.File(fileName), path);
    }

    /**
     * Maps null to "Unknown" and the empty string to "Unnamed"; any other name is returned
     * unchanged.
     */
    public String ifEmptyOrNull(String name) {
        if (name == null) return "Unknown";
        if (name.equals("")) return "Unnamed";
        return name;
    }

    public final void process(FileUpload uploadedFile, String path) throws FileProcessorException {
        this.file.setMime(uploadedFile.contentType());
        this.file.setSize(uploadedFile.size());

        String fileKey = generateHash(path + uploadedFile.fileName());
        this.file.setKey(fileKey);
        this.file.setName(uploadedFile.fileName());
        this.file.setPath(path);

        // handle gets the temporary file the upload was saved to, while the entity stores the
        // client-supplied name and type.
        java.io.File f = new java.io.File(uploadedFile.uploadedFileName());
        beforeHandle(f);
    }

    /**
     * Produces 40 lowercase hex characters of SHA-1 over the input's default-charset bytes,
     * followed by the decimal millisecond clock, so a key cannot be recomputed from the path and
     * name alone. The byte masking keeps each index in 0..15 even for negative bytes.
     */
    public static String generateHash(String input) {
        StringBuilder hash = new StringBuilder();

        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] hashedBytes = sha.digest(input.getBytes());
            char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
            for (int idx = 0; idx < hashedBytes.length; ++idx) {
                byte b = hashedBytes[idx];
                hash.append(digits[(b & 0xf0) >> 4]);
                hash.append(digits[b & 0x0f]);
            }
            // The clock is appended only on the SHA-1 path; the hashCode fallback below stays
            // deterministic for a given input.
            hash.append(System.currentTimeMillis());
        } catch (NoSuchAlgorithmException e) {
            hash.append(input.hashCode() + "");
        }
        return hash.toString();
    }

    public void process(java.io.File f, String path) throws FileProcessorException {
        try {
            Tika tika = new Tika();
            // Tika detection may read the file's contents; its IOException is wrapped in
            // FileProcessorException.
            String mime = tika.detect(f);
            this.file.setMime(mime);
        } catch (IOException e) {
            throw new FileProcessorException(e);
        }

        // This size is 0 when the path names no existing file.
        this.file.setSize(f.length());

        String fileKey = generateHash(path + f.getName());
        this.file.setKey(fileKey);
        this.file.setName(f.getName());
        this.file.setPath(path);

        beforeHandle(f);
    }

    /**
     * Both process overloads set every entity field before calling this, so handle sees a filled
     * entity.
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
