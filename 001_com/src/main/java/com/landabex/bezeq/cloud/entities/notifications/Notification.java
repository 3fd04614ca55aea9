/*
 * Maps a notification document: the base Entity fields plus its type and owner key, which only the
 * JSON constructor fills.
 */
package com.landabex.bezeq.cloud.entities.notifications;

import com.landabex.bezeq.cloud.entities.Entity;

import io.vertx.core.json.JsonObject;

/**
 * Entity kept in the "notifications" collection; type is a NotificationType value.
 */
public class Notification extends Entity {

    public static final String COLLECTION = "notifications";

    private String type;
    private String ownerKey;

    public Notification() {
        super();
    }

    public Notification(JsonObject json) {
        super(json);
        this.type = json.getString("type");
        this.ownerKey = json.getString("ownerKey");
    }

    /**
     * There are no defaults, so a notification built without JSON keeps type and ownerKey null.
     */
    @Override
    protected void defaults() {
    }

    @Override
    public String collection() {
        return COLLECTION;
    }

    public String getType() {
        return type;
    }

    public String getOwnerKey() {
        return ownerKey;
    }
}
