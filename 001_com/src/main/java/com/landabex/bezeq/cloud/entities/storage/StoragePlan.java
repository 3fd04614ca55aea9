/*
 * Plan names; UNLIMITED is the fallback plan in both Storage construction paths.
 */
package com.landabex.bezeq.cloud.entities.storage;

public interface StoragePlan
{
    String UNLIMITED = "UNLIMITED" ;
}
