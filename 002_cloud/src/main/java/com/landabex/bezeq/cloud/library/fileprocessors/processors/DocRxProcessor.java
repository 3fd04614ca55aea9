/*
 * Labels the inherited file record DOCUMENT when constructed; its handle override ignores the
 * given file, so no ext map is ever set.
 */
package com.landabex.bezeq.cloud.library.fileprocessors.processors;

import com.landabex.bezeq.cloud.library.fileprocessors.FileProcessorException;
import com.landabex.bezeq.cloud.library.fileprocessors.FileRxProcessor;

import java.io.File;

public class DocRxProcessor extends FileRxProcessor {

    public DocRxProcessor() {
        this.file.setType("DOCUMENT");
    }

    @Override
    public void handle(File f) throws FileProcessorException {
    }
}
