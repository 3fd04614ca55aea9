/*
 * Chooses a processor for an upload or a local file. The mime type and file name go into
 * getFileType, which yields a category string, and selectProcessor turns that string into a new
 * processor or throws for NOT_SUPPORTED. Uploads use the client-reported content type, while local
 * files are detected by Tika from their content and name.
 */
package com.landabex.bezeq.cloud.library.fileprocessors;

import com.google.common.collect.Lists;
import com.landabex.bezeq.cloud.base.BaseLibrary;
import com.landabex.bezeq.cloud.library.fileprocessors.processors.AudioProcessor;
import com.landabex.bezeq.cloud.library.fileprocessors.processors.BinProcessor;
import com.landabex.bezeq.cloud.library.fileprocessors.processors.DocProcessor;
import com.landabex.bezeq.cloud.library.fileprocessors.processors.ImageProcessor;
import com.landabex.bezeq.cloud.library.fileprocessors.processors.VideoProcessor;

import io.vertx.ext.web.FileUpload;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.tika.Tika;

public class FileProcessors extends BaseLibrary {

    /**
     * No content detection happens here, so the category rests on the content type and name the
     * client sent.
     */
    public static FileProcessor getProcessor(FileUpload file) throws FileProcessorException {
        String fileType = getFileType(file.contentType(), file.fileName());
        return selectProcessor(fileType);
    }

    public static FileProcessor getProcessor(File file) throws FileProcessorException {
        try {
            Tika tika = new Tika();
            String mime = tika.detect(file);
            String fileType = getFileType(mime, file.getName());
            return selectProcessor(fileType);
        } catch (IOException e) {
            // Wraps a detection read failure so callers handle a single exception type.
            throw new FileProcessorException(e);
        }
    }

    /**
     * Categories are matched as exact strings; BINARY, and any other value, falls through to
     * BinProcessor.
     */
    private static FileProcessor selectProcessor(String fileType) throws FileProcessorException {
        if (fileType.equals("NOT_SUPPORTED"))
            throw new FileProcessorException("File type is not supported");
        if (fileType.equals("IMAGE"))
            return new ImageProcessor();
        if (fileType.equals("VIDEO"))
            return new VideoProcessor();
        if (fileType.equals("AUDIO"))
            return new AudioProcessor();
        if (fileType.equals("DOCUMENT"))
            return new DocProcessor();
        return new BinProcessor();
    }

    // Blocked extensions win over the mime type; otherwise the mime type decides.
    private static String getFileType(String mime, String fileName) {
        // Names are tested with endsWith on the lowercased name, not on the text after the last
        // dot, so a file called "news" matches "ws" and "catalog" matches "log", and both become
        // NOT_SUPPORTED. Both mime and fileName must be non-null here.
        List<String> notSupportedList = Lists.newArrayList("wmz", "sdi", "ttf", "mci", "tlb",
                "prx", "bin", "log", "ico", "trs", "dat", "cab", "xml", "xsd", "dll",
                "ade", "adp", "asp", "bas", "bat", "chm", "cmd", "com", "cpl", "crt", "exe",
                "hlp", "hta", "inf", "ins", "sip", "its", "js", "jse", "lnk", "mda",
                "mdb", "mde", "mdt", "mdw", "mdz", "msc", "msi", "msp", "mst", "pcd",
                "pif", "reg", "scr", "sct", "shs", "tmp", "url", "vb", "vbe", "vbs",
                "vsmacros", "vss", "vst", "vsw", "ws", "wsc", "wsf", "wsh", "svg");
        // This starting value is never returned, because the block list or one of the mime
        // branches always replaces it.
        String fileType = "IMAGE";
        for (int i = 0; i < notSupportedList.size(); i++) {
            String type = notSupportedList.get(i);
            if (fileName.toLowerCase().endsWith(type)) {
                fileType = "NOT_SUPPORTED";
            }
        }
        if (!fileType.equals("NOT_SUPPORTED")) {
            // Branch order decides overlaps between substrings: "video/ogg" becomes VIDEO before
            // the "ogg" test is reached, "audio/ogg" becomes AUDIO, and "application/ogg" becomes
            // DOCUMENT.
            if (mime.contains("image")) {
                fileType = "IMAGE";
            } else if (mime.contains("audio")) {
                fileType = "AUDIO";
            } else if (mime.contains("video")) {
                fileType = "VIDEO";
            } else if (mime.contains("text") || mime.contains("msword") || mime.contains("x-csh") || mime.contains("javascript") || mime.contains("json") || mime.contains("vnd.") || mime.contains("ogg") || mime.contains("pdf") || mime.contains("rtf")) {
                // Broad substrings such as "vnd." and "text" send office formats like
                // "application/vnd.ms-excel" and any "text/..." type here.
                fileType = "DOCUMENT";
            } else {
                // Any mime type left over, such as "application/zip", goes to BinProcessor.
                fileType = "BINARY";
            }
        }

        return fileType;
    }

}
