package com.landabex.bezeq.cloud.entities.dataapi;

import com.landabex.bezeq.cloud.base.utilities.JsonUtil;
import com.landabex.bezeq.cloud.entities.ISubEntity;
import com.landabex.bezeq.cloud.entities.PrintableJsonObject;

import io.vertx.core.json.JsonObject;

/**
 * Base of the content views (an object with its children).
 */
public abstract class ObjectContent extends PrintableJsonObject implements ISubEntity {

    public ObjectContent() {
    }

    /**
     * A missing part (null) stays null.
     */
    protected <T> T extractObject(JsonObject json, Class<T> clz) {
        return json == null ? null : JsonUtil.toObject(json, clz);
    }
}
