/*
 * Edge subtype with no extra fields whose only distinct behaviour is naming its collection
 * "containsA"; defaults() is left empty because there is nothing to fill.
 */
package com.landabex.bezeq.cloud.entities.edges;

import com.landabex.bezeq.cloud.entities.Edge;

import io.vertx.core.json.JsonObject;

public class ContainsA extends Edge {

    public static final String COLLECTION = "containsA";

    public ContainsA() {
    }

    public ContainsA(JsonObject json) {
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
