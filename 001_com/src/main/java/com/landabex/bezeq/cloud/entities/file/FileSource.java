/*
 * String constants for a file's origin, web or native on mobile or desktop; File falls back to
 * UNKNOWN.
 */
package com.landabex.bezeq.cloud.entities.file;

public interface FileSource {

    String UNKNOWN          = "UNKNOWN";

    String MOBILE_WEB       = "MOBILE_WEB";
    String DESKTOP_WEB      = "DESKTOP_WEB";

    String MOBILE_NATIVE    = "MOBILE_NATIVE";
    String DESKTOP_NATIVE   = "DESKTOP_NATIVE";

}
