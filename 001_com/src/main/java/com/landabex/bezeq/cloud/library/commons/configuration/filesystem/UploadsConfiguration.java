/*
 * A plain holder, not a BaseConfiguration, for the uploads directory and the request body limit;
 * it is nested in FileSystemConfiguration.
 */
package com.landabex.bezeq.cloud.library.commons.configuration.filesystem;

import io.vertx.core.json.JsonObject;

public class UploadsConfiguration {

    private String path;

    private int bodyLimit;

    public UploadsConfiguration() {
        path = "uploads";
        bodyLimit = 150;
    }

    /**
     * If "bodyLimit" is missing, the default limit of 150 is kept.
     */
    public UploadsConfiguration(JsonObject jsonObject) {
        // An absent "path" gives null here, unlike the "uploads" default set by the other
        // constructor.
        path = jsonObject.getString("path");
        bodyLimit = jsonObject.getInteger("bodyLimit", 150);
    }

    public int getBodyLimit() {
        return bodyLimit;
    }

    public void setBodyLimit(int bodyLimit) {
        this.bodyLimit = bodyLimit;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

}
