/*
 * Type category strings; File's defaults() picks DOCUMENT, while its JSON constructor leaves type
 * null if absent.
 */
package com.landabex.bezeq.cloud.entities.file;

public interface FileType {

    String NOT_SUPPORTED = "NOT_SUPPORTED";

    String BINARY   = "BINARY";
    String AUDIO    = "AUDIO";
    String VIDEO    = "VIDEO";
    String IMAGE    = "IMAGE";

    String DOCUMENT = "DOCUMENT";

}
