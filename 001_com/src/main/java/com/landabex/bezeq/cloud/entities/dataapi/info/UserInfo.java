/*
 * Fills a short user view from JSON through mapObject, which the JSON constructor calls.
 */
package com.landabex.bezeq.cloud.entities.dataapi.info;

import com.arangodb.entity.DocumentField;
import com.arangodb.entity.DocumentField.Type;
import com.landabex.bezeq.cloud.entities.ISubEntity;

import io.vertx.core.json.JsonObject;

/**
 * A short view of a user (a cloud or storage owner) inside a response.
 */
public class UserInfo implements ISubEntity {

    @DocumentField(Type.KEY)
    private String key;
    private String name;
    private String email;

    public UserInfo() {
    }

    public UserInfo(JsonObject json) {
        mapObject(json);
    }

    @Override
    public void mapObject(JsonObject json) {
        this.key = json.getString("_key", json.getString("key"));
        // Falls back to email, so {"email":"a@b"} gives both name and email "a@b". With neither
        // attribute, both stay null.
        this.name = json.getString("name", json.getString("email"));
        this.email = json.getString("email");
    }
}
