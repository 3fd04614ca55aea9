/*
 * Empty class with no members; BaseVerticle_old creates one per start().
 */
package com.landabex.bezeq.cloud.library.commons.components;

public class DatabaseSetupOperations {
}
