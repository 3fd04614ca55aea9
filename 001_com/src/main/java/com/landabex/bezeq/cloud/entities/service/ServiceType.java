/*
 * String constants for the two service filter types, input and output.
 */
package com.landabex.bezeq.cloud.entities.service;

public interface ServiceType
{
    String OUTPUT_FILTER = "OUTPUT-FILTER";
    String INPUT_FILTER = "INPUT-FILTER";
}
