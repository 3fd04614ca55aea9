/*
 * Maps an activity document: the base Entity fields plus its type and owner key, both filled only
 * by the JSON constructor.
 */
package com.landabex.bezeq.cloud.entities.activity;

import com.landabex.bezeq.cloud.entities.Entity;

import io.vertx.core.json.JsonObject;

/**
 * Entity kept in the "activities" collection, owned by a user.
 */
public class Activity extends Entity {

    public static final String COLLECTION = "activities";

    private String type;
    private String ownerKey;

    public Activity() {
        super();
    }

    public Activity(JsonObject json) {
        super(json);
        this.type = json.getString("type");
        this.ownerKey = json.getString("ownerKey");
    }

    /**
     * There is nothing to default, so an activity built without JSON keeps type and ownerKey null.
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
