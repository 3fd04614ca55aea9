/*
 * Marks the inherited file record as BINARY when constructed; handle does nothing with the file,
 * so no ext metadata is produced.
 */
package com.landabex.bezeq.cloud.library.fileprocessors.processors;

import com.landabex.bezeq.cloud.library.fileprocessors.FileProcessor;
import com.landabex.bezeq.cloud.library.fileprocessors.FileProcessorException;

import java.io.File;

public class BinProcessor extends FileProcessor {

    public BinProcessor() {
        this.file.setType("BINARY");
    }

    @Override
    public void handle(File f) throws FileProcessorException {
    }
}
