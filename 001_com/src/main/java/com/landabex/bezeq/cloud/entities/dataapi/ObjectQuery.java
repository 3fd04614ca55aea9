package com.landabex.bezeq.cloud.entities.dataapi;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * A query template name and its bind parameters. A new query has no parameters: the server
 * refuses a bind value its template does not use.
 */
public class ObjectQuery {

    private String query;
    private Map<String, Object> params = Maps.newHashMap();

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void addParam(String name, Object value) {
        params.put(name, value);
    }

    /**
     * Drops a "limit" parameter, if one was added.
     */
    public void removeLimit() {
        params.remove("limit");
    }
}
