/*
 * Holds one language's string table, keyed by the LanguageKeys constants, together with the
 * language code. Building with a code fills the five default strings: English when the code
 * contains "en", Hebrew otherwise. The no-argument constructor leaves the code null and the table
 * empty until the setters or setDefaultConfiguration fill them. getResource reads the table and
 * gives a fixed fallback for missing entries.
 */
package com.landabex.bezeq.cloud.library.commons.configuration;

import com.google.common.collect.Maps;
import com.landabex.bezeq.cloud.base.configuration.BaseConfiguration;
import com.landabex.bezeq.cloud.library.commons.configuration.resources.LanguageKeys;

import java.util.Map;

public class LanguageConfiguration extends BaseConfiguration {

    private Map<String, String> resources = Maps.newHashMap();

    private String key;

    public LanguageConfiguration() {
    }

    public LanguageConfiguration(String key) {

        // A null code keeps the field null, and that selects the Hebrew strings below.
        if (key != null) {
            this.key = key;
        }

        setDefaultConfiguration();
    }

    @Override
    public String key() {
        return key;
    }

    @Override
    public void setDefaultConfiguration() {

        // Replaces the whole table, so any entries added earlier through setResources are dropped.
        resources = Maps.newHashMap();
        // This is a substring test, so "en-US" and "english" also get the English strings.
        if (key != null && key.contains("en")) {
            resources.put(LanguageKeys.DEFAULT_CLOUD_NAME, "My Cloud");
            resources.put(LanguageKeys.DEFAULT_STORAGE_NAME, "My Drive");
            resources.put(LanguageKeys.MUSIC_FOLDER_NAME, "Music");
            resources.put(LanguageKeys.GALLERY_FOLDER_NAME, "Gallery");
            resources.put(LanguageKeys.DOCUMENTS_FOLDER_NAME, "Documents");
        } else {
            resources.put(LanguageKeys.DEFAULT_CLOUD_NAME, "הענן שלי");
            resources.put(LanguageKeys.DEFAULT_STORAGE_NAME, "הכונן שלי");
            resources.put(LanguageKeys.MUSIC_FOLDER_NAME, "מוסיקה");
            resources.put(LanguageKeys.GALLERY_FOLDER_NAME, "גלריה");
            resources.put(LanguageKeys.DOCUMENTS_FOLDER_NAME, "מסמכים");
        }
    }

    public String getResource(String key) {
        String value = resources.get(key);
        // A missing or null entry yields "N/A" instead of null.
        return value == null ? "N/A" : value;
    }

    public Map<String, String> getResources() {return resources;}

    public void setResources(Map<String, String> resources) {this.resources = resources;}

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
