/*
 * Edge subtype that adds no fields of its own; it differs from its sibling edges only by reporting
 * the collection name "childOf", and its defaults() sets nothing.
 */
package com.landabex.bezeq.cloud.entities.edges;

import com.landabex.bezeq.cloud.entities.Edge;

import io.vertx.core.json.JsonObject;

public class ChildOf extends Edge {

    public static final String COLLECTION = "childOf";

    public ChildOf() {
    }

    public ChildOf(JsonObject json) {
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
