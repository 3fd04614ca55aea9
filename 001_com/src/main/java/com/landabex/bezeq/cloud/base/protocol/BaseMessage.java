package com.landabex.bezeq.cloud.base.protocol;

import com.landabex.bezeq.cloud.base.utilities.JsonUtil;

import io.vertx.core.json.JsonObject;

/**
 * Base for messages whose string form is their JSON; toString delegates to toJson, so a subclass
 * that overrides toJson also changes what gets logged.
 */
public class BaseMessage {

    /**
     * The Json string of the object
     * 
     * @return Json string
     */
    public String toJson() {
        return JsonUtil.toJsonString(this);
    }
    
    /**
     * The JsonObject of the object
     * 
     * @return JsonObject
     */
    public JsonObject toJsonObj() {
        return JsonUtil.toJsonObject(this);
    }
    
    @Override
    public String toString() {
        return toJson();
    }
}
