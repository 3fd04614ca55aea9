package com.landabex.bezeq.cloud.library.commons.configuration.filesystem;

/**
 * Plain holder inside FileSystemConfiguration: the static web root. It must be a relative path,
 * since StaticHandler refuses absolute ones.
 */
public class WebConfiguration {

    private String path;

    public WebConfiguration() {
        path = "webroot";
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
