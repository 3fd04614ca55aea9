/*
 * Picks an Rx processor for an upload or a local file. It combines a mime type, either client-sent
 * or detected by Tika, with the file name in getFileType to get a category string, and
 * selectProcessor turns that string into a fresh processor instance or rejects it. Each call
 * returns a new processor, so no entity state is shared between files.
 */
package com.landabex.bezeq.cloud.library.fileprocessors;

import com.google.common.collect.Lists;
import com.landabex.bezeq.cloud.base.BaseRxLibrary;
import com.landabex.bezeq.cloud.library.fileprocessors.processors.AudioRxProcessor;
import com.landabex.bezeq.cloud.library.fileprocessors.processors.BinRxProcessor;
import com.landabex.bezeq.cloud.library.fileprocessors.processors.DocRxProcessor;
import com.landabex.bezeq.cloud.library.fileprocessors.processors.ImageRxProcessor;
import com.landabex.bezeq.cloud.library.fileprocessors.processors.VideoRxProcessor;

import io.vertx.rxjava.ext.web.FileUpload;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.tika.Tika;

public class FileRxProcessors extends BaseRxLibrary {

    /**
     * Trusts the upload's reported content type and name, because no detection runs on the stored
     * bytes.
     */
    public static FileRxProcessor getProcessor(FileUpload file) throws FileProcessorException {
        String fileType = getFileType(file.contentType(), file.fileName());
        return selectProcessor(fileType);
    }

    public static FileRxProcessor getProcessor(File file) throws FileProcessorException {
        try {
            Tika tika = new Tika();
            String mime = tika.detect(file);
            String fileType = getFileType(mime, file.getName());
            return selectProcessor(fileType);
        } catch (IOException e) {
            // A detection read failure surfaces as FileProcessorException, the single exception
            // type callers handle.
            throw new FileProcessorException(e);
        }
    }

    /**
     * Only exact category strings are matched; BINARY and any unrecognised value end up with
     * BinRxProcessor.
     */
    private static FileRxProcessor selectProcessor(String fileType) throws FileProcessorException {
        if (fileType.equals("NOT_SUPPORTED"))
            throw new FileProcessorException("File type is not supported");
        if (fileType.equals("IMAGE"))
            return new ImageRxProcessor();
        if (fileType.equals("VIDEO"))
            return new VideoRxProcessor();
        if (fileType.equals("AUDIO"))
            return new AudioRxProcessor();
        if (fileType.equals("DOCUMENT"))
            return new DocRxProcessor();
        return new BinRxProcessor();
    }

    // Blocked extensions win over the mime type; otherwise the mime type decides.
    private static String getFileType(String mime, String fileName) {
        // Each entry is compared with endsWith on the lowercased whole name, so the entries also
        // hit names without a dot, for example "news" matching "ws" or "catalog" matching "log". A
        // null mime or fileName throws NullPointerException.
        List<String> notSupportedList = Lists.newArrayList("wmz", "sdi", "ttf", "mci", "tlb",
                "prx", "bin", "log", "ico", "trs", "dat", "cab", "xml", "xsd", "dll",
                "ade", "adp", "asp", "bas", "bat", "chm", "cmd", "com", "cpl", "crt", "exe",
                "hlp", "hta", "inf", "ins", "sip", "its", "js", "jse", "lnk", "mda",
                "mdb", "mde", "mdt", "mdw", "mdz", "msc", "msi", "msp", "mst", "pcd",
                "pif", "reg", "scr", "sct", "shs", "tmp", "url", "vb", "vbe", "vbs",
                "vsmacros", "vss", "vst", "vsw", "ws", "wsc", "wsf", "wsh", "svg");
        // The initial IMAGE never survives, since every path below assigns a new value.
        String fileType = "IMAGE";
        for (int i = 0; i < notSupportedList.size(); i++) {
            String type = notSupportedList.get(i);
            // The loop does not stop at the first match; later matches just set the same value
            // again.
            if (fileName.toLowerCase().endsWith(type)) {
                fileType = "NOT_SUPPORTED";
            }
        }
        if (!fileType.equals("NOT_SUPPORTED")) {
            // Checks run in order on substrings, so "video/ogg" is VIDEO, "audio/ogg" is AUDIO and
            // only "application/ogg" reaches the DOCUMENT test.
            if (mime.contains("image")) {
                fileType = "IMAGE";
            } else if (mime.contains("audio")) {
                fileType = "AUDIO";
            } else if (mime.contains("video")) {
                fileType = "VIDEO";
            } else if (mime.contains("text") || mime.contains("msword") || mime.contains("x-csh") || mime.contains("javascript") || mime.contains("json") || mime.contains("vnd.") || mime.contains("ogg") || mime.contains("pdf") || mime.contains("rtf")) {
                fileType = "DOCUMENT";
            } else {
                // Leftover mime types such as "application/octet-stream" map to BINARY.
                fileType = "BINARY";
            }
        }

        return fileType;
    }

}
