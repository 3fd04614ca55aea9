package com.landabex.bezeq.cloud.entities.dataapi;

import com.arangodb.entity.DocumentField;
import com.arangodb.entity.DocumentField.Type;
import com.landabex.bezeq.cloud.entities.Entity;
import com.landabex.bezeq.cloud.entities.PrintableJsonObject;

import io.vertx.core.json.JsonObject;

/**
 * Base of the data API responses for entities of type T. Also read straight from query results,
 * so "_key"/"_id" map onto key/id.
 */
public class ObjectResponse<T extends Entity> extends PrintableJsonObject {

    @DocumentField(Type.KEY)
    private String key;

    @DocumentField(Type.ID)
    private String id;

    private long createdAt;
    private long updatedAt;

    public ObjectResponse() {
    }

    /**
     * Raw documents carry "_key"/"_id", entity JSON and JWT claims "key"/"id"; both are read.
     */
    public ObjectResponse(JsonObject json) {
        this.key = json.getString("_key", json.getString("key"));
        this.id = json.getString("_id", json.getString("id"));
        this.createdAt = json.getLong("createdAt", 0L);
        this.updatedAt = json.getLong("updatedAt", 0L);
    }

    public void copy(T obj) {
        this.key = obj.getKey();
        this.id = obj.getId();
        this.createdAt = obj.getCreatedAt();
        this.updatedAt = obj.getUpdatedAt();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
