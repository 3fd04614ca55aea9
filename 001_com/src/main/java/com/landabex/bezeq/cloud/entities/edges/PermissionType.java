/*
 * Four permission strings, each equal to its name; SharedWith's defaults() uses OWNER.
 */
package com.landabex.bezeq.cloud.entities.edges;

public interface PermissionType {

    String NONE = "NONE";
    String OWNER = "OWNER";
    String VIEW = "VIEW";
    String EDIT = "EDIT";

}
