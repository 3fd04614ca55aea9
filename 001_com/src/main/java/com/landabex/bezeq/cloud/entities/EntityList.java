package com.landabex.bezeq.cloud.entities;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;

/**
 * A list of entities that goes out as {"items": [...]}.
 */
public class EntityList extends ArrayList<Entity> {

    public JsonObject toJsonObj() {
        JsonArray items = new JsonArray();
        forEach(entity -> items.add(entity.toJsonObj()));
        return new JsonObject().put("items", items);
    }
}
