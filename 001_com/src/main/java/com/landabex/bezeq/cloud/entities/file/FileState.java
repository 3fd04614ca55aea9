/*
 * Lifecycle state strings; File's defaults() uses ACTIVE.
 */
package com.landabex.bezeq.cloud.entities.file;

public interface FileState {

    String DELETED = "DELETED";
    String ACTIVE  = "ACTIVE";
    String INACTIVE  = "INACTIVE";

}
