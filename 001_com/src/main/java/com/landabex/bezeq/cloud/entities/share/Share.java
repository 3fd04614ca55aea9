/*
 * Maps a share document: the keys of shared collections and files, the users it reaches, and its
 * owner, permission and type. The two construction paths agree. defaults() gives three empty lists
 * and PRIVATE permission, and the JSON constructor uses an empty array and PRIVATE when an
 * attribute is absent. So a missing list reads as empty.
 */
package com.landabex.bezeq.cloud.entities.share;

import com.google.common.collect.Lists;
import com.landabex.bezeq.cloud.entities.Entity;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;

/**
 * Document kept in the "shares" collection: the keys of the shared collections and files, and the
 * users a family share reaches (effected).
 */
public class Share extends Entity {

    public static final String COLLECTION = "shares";

    private List<String> collections;
    private List<String> files;
    private List<String> effected;
    private String ownerKey;
    private String ownerEmail;
    private String permission;
    private String type;

    public Share() {
        super();
    }

    public Share(JsonObject json) {
        super(json);
        // Strings are kept as they are and null elements stay null. Any other element makes
        // extractList throw IllegalArgumentException, because String has no JsonObject
        // constructor.
        this.collections = extractList(json.getJsonArray("collections", new JsonArray()), String.class);
        this.files = extractList(json.getJsonArray("files", new JsonArray()), String.class);
        this.effected = extractList(json.getJsonArray("effected", new JsonArray()), String.class);
        this.ownerKey = json.getString("ownerKey");
        this.ownerEmail = json.getString("ownerEmail");
        // This fallback matches the value set in defaults(), so a document without a permission
        // reads as private.
        this.permission = json.getString("permission", SharePermissions.PRIVATE);
        this.type = json.getString("type");
    }

    @Override
    protected void defaults() {
        this.collections = Lists.newArrayList();
        this.files = Lists.newArrayList();
        this.effected = Lists.newArrayList();
        // Called from Entity's no-arg constructor, so these lists exist before any subclass code
        // runs.
        this.permission = SharePermissions.PRIVATE;
    }

    @Override
    public String collection() {
        return COLLECTION;
    }

    public List<String> getCollections() {
        return collections;
    }

    public List<String> getFiles() {
        return files;
    }

    public List<String> getEffected() {
        return effected;
    }

    /**
     * Stores the given list itself, not a copy. Later changes the caller makes to it show up here.
     */
    public void setEffected(List<String> effected) {
        this.effected = effected;
    }

    public String getOwnerKey() {
        return ownerKey;
    }

    public String getOwnerEmail() {
        return ownerEmail;
    }

    public String getPermission() {
        return permission;
    }

    public String getType() {
        return type;
    }
}
