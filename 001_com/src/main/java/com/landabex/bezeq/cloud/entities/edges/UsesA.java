/*
 * Edge subtype with no extra state; the JSON constructor delegates to Edge, defaults() sets
 * nothing, and collection() names "usesA".
 */
package com.landabex.bezeq.cloud.entities.edges;

import com.landabex.bezeq.cloud.entities.Edge;

import io.vertx.core.json.JsonObject;

public class UsesA extends Edge {

    public static final String COLLECTION = "usesA";

    public UsesA() {
    }

    public UsesA(JsonObject json) {
        super(json);
    }

    @Override
    protected void defaults() {

    }

    @Override
    public String collection() {
        return COLLECTION;

    }
}
