/*
 * Maps a collection document (a folder, album or playlist node). Both construction paths end with
 * the same values when data is missing. The no-arg constructor runs defaults(), while the JSON
 * constructor uses those same values as fallbacks. Either way isLock is false, permission is
 * "PRIVATE" and suggested is false unless the JSON says otherwise.
 */
package com.landabex.bezeq.cloud.entities.collection;

import com.landabex.bezeq.cloud.entities.Entity;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;

/**
 * Entity kept in the "collections" collection. type is ROOT_FOLDER, FOLDER, ALBUM or PLAYLIST,
 * subType ROOT_MUSIC, ROOT_GALLERY or ROOT_DOCS. Owner, parent and files are graph edges.
 */
public class Collection extends Entity {

    public static final String COLLECTION = "collections";

    private String name;
    private String ownerKey;
    private String type;
    private String subType;
    private boolean isLock;
    private String permission;
    private String shareKey;
    private boolean suggested;
    private List<String> location;

    public Collection() {
        super();
    }

    public Collection(JsonObject json) {
        super(json);
        this.name = json.getString("name");
        this.ownerKey = json.getString("ownerKey");
        this.type = json.getString("type");
        this.subType = json.getString("subType");
        this.isLock = json.getBoolean("isLock", false);
        // This fallback must match defaults(); if one changes and the other does not, a new
        // collection and one read from a document without the attribute differ.
        this.permission = json.getString("permission", "PRIVATE");
        this.shareKey = json.getString("shareKey");
        this.suggested = json.getBoolean("suggested", false);
        JsonArray location = json.getJsonArray("location");
        // An absent location stays null, not an empty list. String elements are kept and null
        // elements stay null. Any other element makes extractList throw IllegalArgumentException,
        // because String has no JsonObject constructor.
        this.location = location == null ? null : extractList(location, String.class);
    }

    /**
     * Runs from Entity's no-arg constructor, before this class's own field initializers, which is
     * safe here only because these fields have no initializers of their own.
     */
    @Override
    protected void defaults() {
        this.isLock = false;
        this.permission = "PRIVATE";
        this.suggested = false;
    }

    @Override
    public String collection() {
        return COLLECTION;
    }

    public String getName() {
        return name;
    }

    public String getOwnerKey() {
        return ownerKey;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    /**
     * The getter is named after the field, isLock(), rather than isIsLock().
     */
    public boolean isLock() {
        return isLock;
    }

    public String getPermission() {
        return permission;
    }

    public String getShareKey() {
        return shareKey;
    }

    public boolean isSuggested() {
        return suggested;
    }

    public List<String> getLocation() {
        return location;
    }
}
