/*
 * Edge subtype carrying one extra field, a permission string, and reporting the collection
 * "sharedWith"; permission can be set from JSON, by defaults() or by the chainable setter.
 */
package com.landabex.bezeq.cloud.entities.edges;

import com.landabex.bezeq.cloud.entities.Edge;

import io.vertx.core.json.JsonObject;

public class SharedWith extends Edge {

    public static final String COLLECTION = "sharedWith";

    private String permission;

    public SharedWith() {
    }

    public SharedWith(JsonObject json) {
        super(json);
        // A missing "permission" key gives null here, since no fallback is passed; OWNER is what
        // defaults() assigns instead.
        this.permission = json.getString("permission");
    }

    @Override
    protected void defaults() {
        permission = PermissionType.OWNER;
    }

    public String getPermission() {
        return permission;
    }

    public SharedWith setPermission(String permission) {
        this.permission = permission;
        return this;
    }

    @Override
    public String collection() {
        return COLLECTION;

    }
}
