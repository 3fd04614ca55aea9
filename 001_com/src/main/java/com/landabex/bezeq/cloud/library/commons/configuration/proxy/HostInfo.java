package com.landabex.bezeq.cloud.library.commons.configuration.proxy;

/**
 * A host and port in the proxy lists.
 */
public class HostInfo {

    private String host;
    private int port;

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
