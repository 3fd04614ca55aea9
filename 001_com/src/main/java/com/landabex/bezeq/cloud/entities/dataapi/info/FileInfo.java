package com.landabex.bezeq.cloud.entities.dataapi.info;

import com.arangodb.entity.DocumentField;
import com.arangodb.entity.DocumentField.Type;
import com.landabex.bezeq.cloud.entities.ISubEntity;

import io.vertx.core.json.JsonObject;

/**
 * A file reference inside posts, shares and query results.
 */
public class FileInfo implements ISubEntity {

    @DocumentField(Type.KEY)
    private String key;

    public FileInfo() {
    }

    public FileInfo(JsonObject json) {
        mapObject(json);
    }

    /**
     * Raw documents carry "_key", request JSON "key".
     */
    @Override
    public void mapObject(JsonObject json) {
        this.key = json.getString("_key", json.getString("key"));
    }

    public String getKey() {
        return key;
    }
}
