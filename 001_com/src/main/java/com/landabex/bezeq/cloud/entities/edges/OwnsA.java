/*
 * Edge subtype adding no fields; the JSON constructor just passes through to Edge, and
 * collection() reports "ownsA" as its storage collection name.
 */
package com.landabex.bezeq.cloud.entities.edges;

import com.landabex.bezeq.cloud.entities.Edge;

import io.vertx.core.json.JsonObject;

public class OwnsA extends Edge {

    public static final String COLLECTION = "ownsA";


    public OwnsA() {
    }

    public OwnsA(JsonObject json) {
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
