package com.landabex.bezeq.cloud.entities;

import io.vertx.core.json.JsonObject;

/**
 * An object kept inside an entity or a response, filled from its JSON part.
 */
public interface ISubEntity {

    void mapObject(JsonObject json);
}
