/*
 * Holds the object store ids of one file's four copies. It can be filled two ways: mapObject reads
 * each id by attribute name, and a JSON mapper can use the no-arg constructor and the setters.
 */
package com.landabex.bezeq.cloud.entities.dataapi.info;

import com.landabex.bezeq.cloud.entities.ISubEntity;

import io.vertx.core.json.JsonObject;

/**
 * The object store ids of a file's original, thumbnail, preview and display copies, kept under
 * "ddn". Read with mapTo too, so every stored attribute has a setter.
 */
public class DDNObjectInfo implements ISubEntity {

    private String originalId;
    private String thumbnailId;
    private String previewId;
    private String displayId;

    public DDNObjectInfo() {
    }

    public DDNObjectInfo(JsonObject json) {
        // Delegates to mapObject, so both ways of reading JSON share one set of attribute names.
        mapObject(json);
    }

    @Override
    public void mapObject(JsonObject json) {
        // Each absent attribute sets its id to null. Calling mapObject again on a filled object
        // overwrites all four ids, nulls included.
        this.originalId = json.getString("originalId");
        this.thumbnailId = json.getString("thumbnailId");
        this.previewId = json.getString("previewId");
        this.displayId = json.getString("displayId");
    }

    public String getOriginalId() {
        return originalId;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    public String getThumbnailId() {
        return thumbnailId;
    }

    public void setThumbnailId(String thumbnailId) {
        this.thumbnailId = thumbnailId;
    }

    public String getPreviewId() {
        return previewId;
    }

    public void setPreviewId(String previewId) {
        this.previewId = previewId;
    }

    public String getDisplayId() {
        return displayId;
    }

    public void setDisplayId(String displayId) {
        this.displayId = displayId;
    }
}
