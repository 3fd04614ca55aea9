package com.landabex.bezeq.cloud.web.base.configuration;

import com.landabex.bezeq.cloud.base.configuration.BaseConfiguration;
import com.landabex.bezeq.cloud.library.commons.configuration.FileSystemConfiguration;
import com.landabex.bezeq.cloud.library.commons.configuration.JwtConfiguration;
import com.landabex.bezeq.cloud.library.commons.configuration.SSLConfiguration;

/**
 * Settings every REST service shares: where it listens, SSL, JWT and the file system. Subclasses
 * give the key and call super.setDefaultConfiguration() first. No field has an initializer, since
 * it would run after, and overwrite, the subclass defaults.
 */
public abstract class BaseRestAPIConfiguration extends BaseConfiguration {

    private String host;
    private int port;
    private SSLConfiguration ssl;
    private JwtConfiguration jwt;
    private FileSystemConfiguration filesystem;

    @Override
    public void setDefaultConfiguration() {
        host = "0.0.0.0";
        port = 8080;
        ssl = new SSLConfiguration();
        jwt = new JwtConfiguration();
        filesystem = new FileSystemConfiguration();
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public SSLConfiguration getSsl() {
        return ssl;
    }

    public JwtConfiguration getJwt() {
        return jwt;
    }

    public FileSystemConfiguration getFilesystem() {
        return filesystem;
    }
}
