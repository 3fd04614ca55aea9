/*
 * Labels the inherited file record BINARY when constructed; its handle override ignores the given
 * file, so no ext map is ever set.
 */
package com.landabex.bezeq.cloud.library.fileprocessors.processors;

import com.landabex.bezeq.cloud.library.fileprocessors.FileProcessorException;
import com.landabex.bezeq.cloud.library.fileprocessors.FileRxProcessor;

import java.io.File;

public class BinRxProcessor extends FileRxProcessor {

    public BinRxProcessor() {
        this.file.setType("BINARY");
    }

    @Override
    public void handle(File f) throws FileProcessorException {
    }
}
