/*
 * Holds the templates folder path. It starts as the relative name "templates", and setPath
 * replaces it with a configured value.
 */
package com.landabex.bezeq.cloud.library.commons.configuration.filesystem;

/**
 * Plain holder inside FileSystemConfiguration: the templates folder.
 */
public class TemplatesConfiguration {

    private String path;

    public TemplatesConfiguration() {
        path = "templates";
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
