/*
 * String constants for storage migration status: NOT_STARTED, STARTED, ENDED and FAILED.
 */
package com.landabex.bezeq.cloud.entities.storage;

public interface StorageMigrationStatus
{
    String STARTED = "STARTED";
    String ENDED = "ENDED";
    String FAILED = "FAILED";
    String NOT_STARTED = "NOT_STARTED";


}
