/*
 * Maps a cloud document: the base Entity fields plus name, description and owner key. These come
 * in through the JSON constructor, and afterwards only name can be changed, through setName.
 */
package com.landabex.bezeq.cloud.entities.cloud;

import com.landabex.bezeq.cloud.entities.Entity;

import io.vertx.core.json.JsonObject;

/**
 * Entity kept in the "clouds" collection; its key is the customer id.
 */
public class Cloud extends Entity {

    public static final String COLLECTION = "clouds";

    private String name;
    private String description;
    private String ownerKey;

    public Cloud() {
        super();
    }

    public Cloud(JsonObject json) {
        // A missing attribute leaves its field null, since none of the three reads gives a
        // fallback.
        super(json);
        this.name = json.getString("name");
        this.description = json.getString("description");
        this.ownerKey = json.getString("ownerKey");
    }

    /**
     * With no defaults, the no-arg path leaves all three fields null.
     */
    @Override
    protected void defaults() {
    }

    @Override
    public String collection() {
        return COLLECTION;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public String getOwnerKey() {
        return ownerKey;
    }
}
