/*
 * Plain fluent holder for the settings of one key store; each setter stores its value as given and
 * returns this, so settings can be chained in one expression.
 */
package com.landabex.bezeq.cloud.web.base;

public class KeyStoreOptions1  {

    /**
     * Held as a plain String and handed back unchanged by its getter.
     */
    private String password;

    private String type;

    private String path;

    public String getPassword() {
        return password;
    }

    public KeyStoreOptions1 setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getType() {
        return type;
    }

    public KeyStoreOptions1 setType(String type) {
        this.type = type;
        return this;
    }

    public String getPath() {
        return path;
    }

    /**
     * A null or empty path is stored without any check.
     */
    public KeyStoreOptions1 setPath(String path) {
        this.path = path;
        return this;
    }
}
