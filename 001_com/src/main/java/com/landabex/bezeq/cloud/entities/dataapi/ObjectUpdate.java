/*
 * Pairs a document key with a map of attributes to merge. params starts as an empty HashMap. After
 * setParams, addParam writes into the supplied map, so that map must be non-null and must accept
 * put.
 */
package com.landabex.bezeq.cloud.entities.dataapi;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * The key of a document and the attributes to merge into it.
 */
public class ObjectUpdate {

    private String key;
    private Map<String, Object> params = Maps.newHashMap();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void addParam(String name, Object value) {
        params.put(name, value);
    }
}
