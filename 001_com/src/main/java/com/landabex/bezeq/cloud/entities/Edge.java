/*
 * Base of the graph edge documents, each holding the full ids of the two documents it links. The
 * ids are read from JSON or built from a collection name and a key.
 */
package com.landabex.bezeq.cloud.entities;

import com.arangodb.entity.DocumentField;
import com.arangodb.entity.DocumentField.Type;

import io.vertx.core.json.JsonObject;

/**
 * Base of the edge documents. from and to are full ids, "collection/key".
 */
public abstract class Edge extends Entity {

    @DocumentField(Type.FROM)
    private String from;

    @DocumentField(Type.TO)
    private String to;

    public Edge() {
        super();
    }

    public Edge(JsonObject json) {
        super(json);
        // The underscore form wins when both are present. Each id stays null when neither
        // attribute exists.
        this.from = json.getString("_from", json.getString("from"));
        this.to = json.getString("_to", json.getString("to"));
    }

    public String getFrom() {
        return from;
    }

    public Edge setFrom(String collection, String key) {
        // Joins with a slash, so setFrom("users", "42") gives "users/42" and a null key gives
        // "users/null". Returns this so calls can be chained.
        this.from = collection + "/" + key;
        return this;
    }

    public String getTo() {
        return to;
    }

    public Edge setTo(String collection, String key) {
        this.to = collection + "/" + key;
        return this;
    }
}
