/*
 * Groups the web, uploads and templates settings into one section stored under the "filesystem"
 * key. The no-argument constructor leaves all three fields null. setDefaultConfiguration fills
 * each field with a freshly constructed default object, for example uploads with path "uploads"
 * and a body limit of 150. The setters replace the fields one at a time.
 */
package com.landabex.bezeq.cloud.library.commons.configuration;

import com.landabex.bezeq.cloud.base.configuration.BaseConfiguration;
import com.landabex.bezeq.cloud.library.commons.configuration.filesystem.TemplatesConfiguration;
import com.landabex.bezeq.cloud.library.commons.configuration.filesystem.UploadsConfiguration;
import com.landabex.bezeq.cloud.library.commons.configuration.filesystem.WebConfiguration;

public class FileSystemConfiguration extends BaseConfiguration {

    private WebConfiguration web;

    private UploadsConfiguration uploads;

    private TemplatesConfiguration templates;

    public FileSystemConfiguration() {
    }

    @Override
    public String key() {
        // Platform.getServiceConfiguration uses this name to find this section in the environment
        // document, and to write it there.
        return "filesystem";
    }

    @Override
    public void setDefaultConfiguration() {
        web = new WebConfiguration();
        uploads = new UploadsConfiguration();
        templates = new TemplatesConfiguration();
    }

    public WebConfiguration getWeb() {
        return web;
    }

    public void setWeb(WebConfiguration web) {
        this.web = web;
    }

    public UploadsConfiguration getUploads() {
        return uploads;
    }

    public void setUploads(UploadsConfiguration uploads) {
        this.uploads = uploads;
    }

    public TemplatesConfiguration getTemplates() {
        return templates;
    }

    public void setTemplates(TemplatesConfiguration templates) {
        this.templates = templates;
    }

}
