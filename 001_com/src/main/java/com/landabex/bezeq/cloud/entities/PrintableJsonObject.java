package com.landabex.bezeq.cloud.entities;

import com.landabex.bezeq.cloud.base.utilities.JsonUtil;

import io.vertx.core.json.JsonObject;

/**
 * Base of the objects that go out as JSON. The JSON is made by VPack, so the names are the field
 * names ("isLock" stays "isLock"), the same names the JSON constructors read back.
 */
public class PrintableJsonObject {

    public String toJson() {
        return JsonUtil.toString(this);
    }

    public JsonObject toJsonObj() {
        return new JsonObject(toJson());
    }

    @Override
    public String toString() {
        return toJson();
    }
}
