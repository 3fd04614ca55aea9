/*
 * Holds the known language bundles by code, together with the current code, which is "he" unless
 * set. Both the constructor and setDefaultConfiguration register a Hebrew and an English bundle.
 * getLang converts whatever object is stored under a code into a LanguageConfiguration through a
 * JSON round trip, so a stored value only needs the bundle's JSON shape.
 */
package com.landabex.bezeq.cloud.library.commons.configuration;

import com.google.common.collect.Maps;
import com.landabex.bezeq.cloud.base.configuration.BaseConfiguration;

import io.vertx.core.json.JsonObject;

import java.util.Map;

public class I18NConfiguration extends BaseConfiguration {

    private Map<String, Object> languages = Maps.newHashMap();

    private String lang = "he";

    public I18NConfiguration() {

        languages = Maps.newHashMap();

        languages.put("he", new LanguageConfiguration("he"));
        languages.put("en", new LanguageConfiguration("en"));
    }

    @Override
    public String key() {
        return "i18n";
    }

    @Override
    public void setDefaultConfiguration() {
        lang = "he";
        languages = Maps.newHashMap();
        languages.put("he", new LanguageConfiguration("he"));
        languages.put("en", new LanguageConfiguration("en"));
    }

    public LanguageConfiguration getLang(String key) {

        Object value = languages.get(key);

        // The round trip builds a new object, so changes to the returned bundle are not written
        // back into languages.
        LanguageConfiguration bundle = JsonObject.mapFrom(value).mapTo(LanguageConfiguration.class);

        // A null result falls back to a default bundle for the same code: English when the code
        // contains "en", Hebrew otherwise.
        return bundle == null ? new LanguageConfiguration(key) : bundle;
    }

    public LanguageConfiguration getLang() {
        return getLang(lang);
    }


    public Map<String, Object> getLanguages() {
        return languages;
    }

    public void setLanguages(Map<String, Object> languages) {
        this.languages = languages;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
