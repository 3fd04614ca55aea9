package com.landabex.bezeq.cloud.entities.dataapi;

import com.landabex.bezeq.cloud.entities.PrintableJsonObject;

/**
 * Base of the data API requests. toJsonObj() uses the field names, which are the names the entity
 * JSON constructors read.
 */
public class ObjectRequest extends PrintableJsonObject {

    private String key;

    public ObjectRequest() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
