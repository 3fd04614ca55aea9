/*
 * Holds the SSL switch together with the key store path and password, read under the "ssl" key.
 * setDefaultConfiguration turns SSL off and sets the path and password to empty strings, while the
 * no-argument constructor leaves them null. Bean-style tools see the boolean as the property
 * supportSSL through isSupportSSL and setSupportSSL.
 */
package com.landabex.bezeq.cloud.library.commons.configuration;

import com.landabex.bezeq.cloud.base.configuration.BaseConfiguration;

public class SSLConfiguration extends BaseConfiguration {

    private String keystorePath;
    private boolean isSupportSSL;
    private String password;

    public SSLConfiguration() {
    }

    @Override
    public String key() {
        return "ssl";
    }

    @Override
    public void setDefaultConfiguration() {
        keystorePath = "";
        isSupportSSL = false;
        password = "";
    }

    public String getKeystorePath() {
        return keystorePath;
    }

    public void setKeystorePath(String keystorePath) {
        this.keystorePath = keystorePath;
    }

    public boolean isSupportSSL() {
        return isSupportSSL;
    }

    public void setSupportSSL(boolean SSL) {
        isSupportSSL = SSL;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
