/*
 * Two string constants, PARENT and CHILD, each equal to its own name.
 */
package com.landabex.bezeq.cloud.entities.edges;

public interface OwnerType {

    String PARENT = "PARENT";
    String CHILD = "CHILD";

}
