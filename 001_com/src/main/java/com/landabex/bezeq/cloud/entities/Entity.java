package com.landabex.bezeq.cloud.entities;

import com.arangodb.entity.DocumentField;
import com.arangodb.entity.DocumentField.Type;
import com.google.common.collect.Lists;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Base of every document kept in the database. The no-arg constructor (also used by the driver)
 * runs defaults(); the JSON constructor reads only the base fields and leaves the rest to the
 * subclass.
 */
public abstract class Entity extends PrintableJsonObject {

    @DocumentField(Type.KEY)
    private String key;

    @DocumentField(Type.ID)
    private String id;

    private long createdAt;
    private long updatedAt;

    public Entity() {
        createdAt = System.currentTimeMillis();
        updatedAt = createdAt;
        defaults();
    }

    /**
     * Raw documents carry "_key"/"_id", requests and JWT claims carry "key"/"id"; both are read.
     */
    public Entity(JsonObject json) {
        this.key = json.getString("_key", json.getString("key"));
        this.id = json.getString("_id", json.getString("id"));
        long now = System.currentTimeMillis();
        this.createdAt = json.getLong("createdAt", now);
        this.updatedAt = json.getLong("updatedAt", now);
    }

    protected abstract void defaults();

    public abstract String collection();

    /**
     * JSON objects become T through T's JSON constructor. A string given for an object type is
     * taken as its key.
     */
    @SuppressWarnings("unchecked")
    protected <T> List<T> extractList(JsonArray array, Class<T> clz) {
        List<T> list = Lists.newArrayList();
        for (Object item : array) {
            if (item == null || clz.isInstance(item)) {
                list.add((T) item);
                continue;
            }
            JsonObject json = item instanceof JsonObject ? (JsonObject) item : new JsonObject().put("key", item);
            try {
                list.add(clz.getConstructor(JsonObject.class).newInstance(json));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return list;
    }

    /**
     * SHA-256 of the string as 64 lower-case hex characters; null stays null.
     */
    public static String hashString(String input) {

        if (input == null)
            return null;

        StringBuilder hash = new StringBuilder();

        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] hashedBytes = sha.digest(input.getBytes());
            char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
            for (byte b : hashedBytes) {
                hash.append(digits[(b & 0xf0) >> 4]);
                hash.append(digits[b & 0x0f]);
            }
        } catch (NoSuchAlgorithmException e) {
            hash.append(input.hashCode());
        }

        return hash.toString();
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

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }
}
