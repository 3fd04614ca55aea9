/*
 * Edge subtype with no own fields; everything it holds comes from Edge, and collection() returns
 * "taggedIn" for storing it.
 */
package com.landabex.bezeq.cloud.entities.edges;

import com.landabex.bezeq.cloud.entities.Edge;

import io.vertx.core.json.JsonObject;

public class TaggedIn extends Edge {

    public static final String COLLECTION = "taggedIn";

    public TaggedIn() {
    }

    public TaggedIn(JsonObject json) {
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
