/*
 * Holds the three keys of a move: the object being moved, the target collection and the acting
 * user. Each is set one by one; userKey has a setter but no getter.
 */
package com.landabex.bezeq.cloud.entities.dataapi;

/**
 * Moves the source (a collection or a file) under the destination collection.
 */
public class ObjectMove {

    private String sourceKey;
    private String destinationKey;
    private String userKey;

    public String getSourceKey() {
        return sourceKey;
    }

    public void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    public String getDestinationKey() {
        return destinationKey;
    }

    public void setDestinationKey(String destinationKey) {
        this.destinationKey = destinationKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }
}
