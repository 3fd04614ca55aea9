/*
 * Request envelope carrying a correlation id, a creation time in epoch milliseconds, a client
 * source and a data object. The no-arg constructor generates a random UUID and the current time,
 * the JSON constructor uses those only as fallbacks, and createResponse starts a reply with the
 * same id and client source.
 */
package com.landabex.bezeq.cloud.library.commons.protocol;

import com.landabex.bezeq.cloud.base.protocol.BaseMessage;
import com.landabex.bezeq.cloud.entities.EntityList;

import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.util.UUID;

public class RestAPIRequest extends BaseMessage {

    private String id;
    private long createdAt;

    private String clientSource;

    private JsonObject data = new JsonObject();

    public RestAPIRequest() {
        super();
        this.id = UUID.randomUUID().toString();
        this.createdAt = Instant.now().toEpochMilli();
    }

    public RestAPIRequest(final JsonObject json) {
        super();
        id = json.getString("id", UUID.randomUUID().toString());
        createdAt = json.getLong("createdAt", Instant.now().toEpochMilli());
        clientSource = json.getString("clientSource");
        // Taken as is, so data is null when the map has no data entry, unlike the empty object of
        // the no-arg constructor.
        data = json.getJsonObject("data");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getClientSource() {
        return clientSource;
    }

    public void setClientSource(String clientSource) {
        this.clientSource = clientSource;
    }

    public JsonObject getData() {
        return data;
    }

    public void setData(final JsonObject data) {
        this.data = data;
    }

    public void addItem(final String key, final Object value) {
        getData().put(key, value);
    }

    /**
     * An EntityList is stored as its toJsonObj form rather than as the list object.
     */
    public void addItem(final String key, final EntityList value) {
        getData().put(key, value.toJsonObj());
    }

    /**
     * The reply keeps its own createdAt and its default 200 status.
     */
    public RestAPIResponse createResponse() {
        RestAPIResponse restAPIResponse = new RestAPIResponse();
        restAPIResponse.setId(id);
        restAPIResponse.setClientSource(clientSource);
        return restAPIResponse;
    }
}
