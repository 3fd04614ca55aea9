/*
 * Mutable entity describing a stored file: name, MIME type, tags, size, state, origin, ownership,
 * permission flags and a DDNObjectInfo holding object ids. It is filled either by defaults() or by
 * the JsonObject constructor, which reads each field with its own fallback; the two paths give
 * different values in places, e.g. path is "" from JSON but null from defaults(), and ddn stays
 * null when the JSON has no "ddn" object. Setters down to setDisplayLocalPath return this for
 * chaining; from there on they return void.
 */
package com.landabex.bezeq.cloud.entities.file;

import com.arangodb.velocypack.annotations.Expose;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.landabex.bezeq.cloud.entities.Entity;
import com.landabex.bezeq.cloud.entities.dataapi.info.DDNObjectInfo;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;

public class File extends Entity {

    public static final String COLLECTION = "files";

    private String name;
    private String description;

    private String mime;
    private boolean favorite;

    private String path;
    private String type;
    private DDNObjectInfo ddn;
    private List<String> tags;
    private boolean isLock;

    private long size;
    private Map<String, Object> ext;

    private String state;
    private String source;

    /**
     * Initialised to "file" here, and both the JSON constructor and defaults() assign it again, so
     * it stays "file" unless setKind changes it.
     */
    private String kind = "file";
    private String ownerKey;

    private String permission;

    /**
     * Neither the JSON constructor nor defaults() touches this field; within this class only
     * setShareKey assigns it.
     */
    private String shareKey;

    private boolean legacy;
    private String uploadedBy;
    private boolean suggested;

    /**
     * None of the four local-path fields is read by the JSON constructor or reset by defaults();
     * they start null and change only through their setters.
     */
    @Expose
    private String originalLocalPath; // Full local path of original (and display) files

    @Expose
    private String displayLocalPath; // Full local path of original (and display) files

    @Expose
    private String thumbnailLocalPath; // Holds full Local path of thumbnail

    @Expose
    private String previewLocalPath; // Holds full Local path of preview

    public File() {
    }

    public File(JsonObject json) {
        super(json);
        // A missing path becomes the empty string here, whereas defaults() sets null, so code
        // testing for an unset path must handle both values.
        this.path = json.getString("path", "");
        this.isLock = json.getBoolean("isLock", false);
        this.name = json.getString("name");
        this.description = json.getString("description");
        this.mime = json.getString("mime");
        this.favorite = json.getBoolean("favorite", false);
        this.suggested = json.getBoolean("suggested", false);
        this.type = json.getString("type");
        // When "tags" is absent, extractList is handed an empty JsonArray instead of null.
        this.tags = extractList(json.getJsonArray("tags", new JsonArray()), String.class);
        this.size = json.getLong("size", 0l);
        this.state = json.getString("state");

        this.source = json.getString("source", FileSource.UNKNOWN);
        // Forced to "file" regardless of any "kind" value in the JSON.
        this.kind = "file";

        // The fallback is the literal "PRIVATE", the same value defaults() assigns.
        this.permission = json.getString("permission", "PRIVATE");
        this.legacy = json.getBoolean("legacy", false);

        this.uploadedBy = json.getString("uploadedBy", UploadedBy.USER);

        // Passing a default covers a missing key, but a key present with JSON null can still yield
        // null, so the check below leaves ext null in that case.
        JsonObject extJson = json.getJsonObject("ext", new JsonObject());
        if (extJson != null) {
            this.ext = extJson.getMap();
        }

        this.ownerKey = json.getString("ownerKey");

        // No fallback here: a missing "ddn" object leaves ddn null, unlike defaults(), which
        // creates an empty DDNObjectInfo.
        JsonObject ddnJson = json.getJsonObject("ddn");
        if (ddnJson != null) {
            this.ddn = new DDNObjectInfo(ddnJson);
        }
    }

    /**
     * Resets most fields to a fresh state, giving tags and ext new empty mutable collections;
     * name, description, mime, ownerKey, shareKey and the local paths are left untouched.
     */
    @Override
    protected void defaults() {
        this.favorite = false;
        // DOCUMENT is the default here, while the JSON constructor leaves type null when the key
        // is missing.
        this.type = FileType.DOCUMENT;
        this.tags = Lists.newArrayList();
        this.size = 0;
        this.isLock = false;
        this.ext = Maps.newHashMap();
        // ACTIVE is the default here, while the JSON constructor leaves state null when the key is
        // missing.
        this.state = FileState.ACTIVE;
        this.source = FileSource.UNKNOWN;
        this.path = null;
        this.kind = "file";
        this.ddn = new DDNObjectInfo();
        this.permission = "PRIVATE";
        this.legacy = false;
        this.uploadedBy = UploadedBy.USER;
        this.suggested = false;
    }

    @Override
    public String collection() {
        return COLLECTION;
    }

    public String getName() {
        return name;
    }

    public File setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public File setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getMime() {
        return mime;
    }

    public File setMime(String mime) {
        this.mime = mime;
        return this;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public File setFavorite(boolean favorite) {
        this.favorite = favorite;
        return this;
    }

    public String getPath() {
        return path;
    }

    public File setPath(String path) {
        this.path = path;
        return this;
    }

    public String getType() {
        return type;
    }

    public File setType(String type) {
        this.type = type;
        return this;
    }

    /**
     * Returns the held list itself, so changes made through it change this entity.
     */
    public List<String> getTags() {
        return tags;
    }

    public File setTags(List<String> tags) {
        this.tags = tags;
        return this;
    }

    public long getSize() {
        return size;
    }

    public File setSize(long size) {
        this.size = size;
        return this;
    }

    /**
     * Returns the held map itself, so entries added by a caller become part of this entity's ext.
     */
    public Map<String, Object> getExt() {
        return ext;
    }

    public File setExt(Map<String, Object> ext) {
        this.ext = ext;
        return this;
    }

    public String getState() {
        return state;
    }

    public File setState(String state) {
        this.state = state;
        return this;
    }

    public String getSource() {
        return source;
    }

    public File setSource(String source) {
        this.source = source;
        return this;
    }

    public String getKind() {
        return kind;
    }

    public File setKind(String kind) {
        this.kind = kind;
        return this;
    }

    public String getOwnerKey() {
        return ownerKey;
    }

    public File setOwnerKey(String ownerKey) {
        this.ownerKey = ownerKey;
        return this;
    }

    public boolean isLock() {
        return isLock;
    }

    public File setLock(boolean isLock) {
        this.isLock = isLock;
        return this;
    }

    public DDNObjectInfo getDdn() {
        return ddn;
    }

    public File setDdn(DDNObjectInfo ddn) {
        this.ddn = ddn;
        return this;
    }

    /**
     * Writes into the existing ddn object rather than replacing it, so ddn must be non-null first;
     * defaults() ensures that, but the JSON constructor leaves it null when "ddn" is absent. The
     * same holds for the two methods below.
     */
    public File setDDNThumbnailId(String objId) {
        this.ddn.setThumbnailId(objId);
        return this;
    }

    public File setDDNPreviewId(String objId) {
        this.ddn.setPreviewId(objId);
        return this;
    }

    public File setDDNOriginalId(String objId) {
        this.ddn.setOriginalId(objId);
        return this;
    }

    public String getOriginalLocalPath() {
        return originalLocalPath;
    }

    public File setOriginalLocalPath(String originalLocalPath) {
        this.originalLocalPath = originalLocalPath;
        return this;
    }

    public String getThumbnailLocalPath() {
        return thumbnailLocalPath;
    }

    public File setThumbnailLocalPath(String thumbnailLocalPath) {
        this.thumbnailLocalPath = thumbnailLocalPath;
        return this;
    }

    public String getPreviewLocalPath() {
        return previewLocalPath;
    }

    public File setPreviewLocalPath(String previewLocalPath) {
        this.previewLocalPath = previewLocalPath;
        return this;
    }

    public String getDisplayLocalPath() {
        return displayLocalPath;
    }

    /**
     * Returns void, unlike the setters above, so it cannot be chained; the setters after it return
     * void as well.
     */
    public void setDisplayLocalPath(String displayLocalPath) {
        this.displayLocalPath = displayLocalPath;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getShareKey() {
        return shareKey;
    }

    public void setShareKey(String shareKey) {
        this.shareKey = shareKey;
    }

    public boolean isLegacy() {
        return legacy;
    }

    public void setLegacy(boolean legacy) {
        this.legacy = legacy;
    }

    public String getUploadedBy() {
        return uploadedBy;
    }

    public void setUploadedBy(String uploadedBy) {
        this.uploadedBy = uploadedBy;
    }

    public boolean isSuggested() {
        return suggested;
    }

    public void setSuggested(boolean suggested) {
        this.suggested = suggested;
    }
}
