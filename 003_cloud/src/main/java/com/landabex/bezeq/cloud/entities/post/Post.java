package com.landabex.bezeq.cloud.entities.post;

import com.google.common.collect.Lists;
import com.landabex.bezeq.cloud.entities.Entity;
import com.landabex.bezeq.cloud.entities.collection.Collection;
import com.landabex.bezeq.cloud.entities.dataapi.info.FileInfo;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;

public class Post extends Entity {
    public static final String COLLECTION = "posts";

    /* Internal types:
    ALBUM-SUGGESTION
     */
    private String type;

    private List<FileInfo> content;

    private List<Collection> collections;

    private String message;

    private int priority;

    private String ownerKey;

    private int count;

    private boolean read;

    private boolean used;

    public Post() {
        super();
    }

    /**
     * Builds a post from stored JSON. Missing content or collections become empty lists, a missing
     * message becomes "", and priority, count, read and used fall back to 0 or false. type and
     * ownerKey stay null when absent.
     */
    public Post(JsonObject json) {
        super(json);

        this.type = json.getString("type");
        // An absent key passes an empty array to extractList, never null.
        this.content = this.extractList(json.getJsonArray("content", new JsonArray()), FileInfo.class);
        this.collections = this.extractList(json.getJsonArray("collections", new JsonArray()), Collection.class);
        this.message = json.getString("message", "");
        this.priority = json.getInteger("priority", 0);
        this.ownerKey = json.getString("ownerKey");
        this.count = json.getInteger("count", 0);
        this.read = json.getBoolean("read", false);
        this.used = json.getBoolean("used", false);
    }

    @Override
    protected void defaults() {
        // Unlike the JSON constructor, which leaves type null when it is absent, this sets
        // "ALBUM-SUGGESTION". message and ownerKey are not touched here.
        type = "ALBUM-SUGGESTION";
        content = Lists.newArrayList();
        collections = Lists.newArrayList();
        priority = 0;
        count = 0;
        read = false;
        used = false;
    }

    @Override
    public String collection() {
        return COLLECTION;
    }

    public String getType() {
        return this.type;
    }

    public Post setType(String type) {
        this.type = type;
        return this;
    }

    public List<FileInfo> getContent() {
        return this.content;
    }

    public Post setContent(List<FileInfo> content) {
        this.content = content;
        return this;
    }

    public int getPriority() {
        return this.priority;
    }

    public Post setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public Post setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getOwnerKey() {
        return ownerKey;
    }

    /**
     * These setters return void, unlike the ones above, so they cannot be chained.
     */
    public void setOwnerKey(String ownerKey) {
        this.ownerKey = ownerKey;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public List<Collection> getCollections() {
        return collections;
    }

    public void setCollections(List<Collection> collections) {
        this.collections = collections;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }
}
