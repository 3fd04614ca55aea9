/*
 * Runs Tika's auto-detecting parser over a local file, leaving the extracted body text in the
 * handler and the detected properties in the metadata, which callers read through the getters
 * after parse returns. The handler, context and metadata are created once in the constructor and
 * shared by every parse call on the instance, so a second parse writes into the same holders.
 */
package com.landabex.bezeq.cloud.library.fileprocessors;

import com.landabex.bezeq.cloud.base.BaseLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.SAXException;

public class FileContainer extends BaseLibrary {

    private BodyContentHandler handler;
    private ParseContext pcontext;
    private Metadata metadata;

    public FileContainer() {
        this.handler = new BodyContentHandler();
        this.pcontext = new ParseContext();
        this.metadata = new Metadata();
    }

    public void parse(File file) throws IOException, SAXException, TikaException {
        // The stream is closed in finally, so the file handle is released even when parsing
        // throws.
        FileInputStream inputstream = new FileInputStream(file);
        try {
            Parser parser = new AutoDetectParser();
            parser.parse(inputstream, this.handler, this.metadata, this.pcontext);
        } finally {
            inputstream.close();
        }

        // This is reached only after a successful parse, and it logs every metadata name with its
        // value.
        String[] metadataNames = this.getMetadata().names();
        for (String name : metadataNames) {
            debug("parse: " + name + ": " + this.getMetadata().get(name));
        }
    }

    public BodyContentHandler getHandler() {
        return handler;
    }

    public ParseContext getPcontext() {
        return pcontext;
    }

    public Metadata getMetadata() {
        return metadata;
    }
}
