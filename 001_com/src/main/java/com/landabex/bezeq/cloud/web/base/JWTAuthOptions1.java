/*
 * Fluent holder for one key store setting, which can turn itself into a Vert.x JsonObject for code
 * that takes JSON.
 */
package com.landabex.bezeq.cloud.web.base;

import com.landabex.bezeq.cloud.base.utilities.JsonUtil;

import io.vertx.core.json.JsonObject;

public class JWTAuthOptions1 {

    private KeyStoreOptions1 keyStore;

    public KeyStoreOptions1 getKeyStore() {
        return keyStore;
    }

    /**
     * Returns this, so a caller can chain the call while building the options.
     */
    public JWTAuthOptions1 setKeyStore(KeyStoreOptions1 keyStore) {
        this.keyStore = keyStore;
        return this;
    }

    public JsonObject toJson() {
        return JsonUtil.toJsonObject(this);
    }

}
