/*
 * Holds the token and key store settings read under the "jwt" key: issuer, expiration interval,
 * key store type, password and path, plus a switch that turns JWT support on.
 * setDefaultConfiguration sets the issuer placeholder, an interval of 4 and the "jceks" key store
 * type, with an empty password and path and support off. The no-argument constructor sets nothing,
 * so the strings stay null and the interval stays 0 until the defaults or setters run.
 */
package com.landabex.bezeq.cloud.library.commons.configuration;

import com.landabex.bezeq.cloud.base.configuration.BaseConfiguration;

public class JwtConfiguration extends BaseConfiguration {

    private String tokenIssuer;
    private int expirationInterval;
    private String keyStoreType;
    private String keyStorePassword;
    private String keyStorePath;
    private boolean isSupportJwt;

    public JwtConfiguration() {
    }

    @Override
    public String key() {
        return "jwt";
    }

    @Override
    public void setDefaultConfiguration() {
        tokenIssuer = "issuer.example";
        expirationInterval = 4;
        keyStoreType = "jceks";
        keyStorePassword = "";
        keyStorePath = "";
        isSupportJwt = false;
    }

    /**
     * Because the accessors are named isSupportJwt and setSupportJwt, bean-style tools see a
     * property called supportJwt rather than the field name.
     */
    public boolean isSupportJwt() {
        return isSupportJwt;
    }

    public void setSupportJwt(boolean isSupportJwt) {
        this.isSupportJwt = isSupportJwt;
    }

    public String getTokenIssuer() {
        return tokenIssuer;
    }

    public void setTokenIssuer(String tokenIssuer) {
        this.tokenIssuer = tokenIssuer;
    }

    public int getExpirationInterval() {
        return expirationInterval;
    }

    public void setExpirationInterval(int expirationInterval) {
        this.expirationInterval = expirationInterval;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }
}
