/*
 * String constants for service status values, ACTIVE and INACTIVE.
 */
package com.landabex.bezeq.cloud.entities.service;

public interface ServiceStatus
{

    String ACTIVE = "ACTIVE";
    String INACTIVE = "INACTIVE";

}
