/*
 * Holds two lists of HostInfo entries under the "proxy" key: proxies and noProxies.
 * setDefaultConfiguration sets only proxies, to an empty list, so noProxies stays null unless it
 * is set, and callers reading it must handle null. The no-argument constructor leaves both lists
 * null.
 */
package com.landabex.bezeq.cloud.library.commons.configuration.proxy;

import com.google.common.collect.Lists;
import com.landabex.bezeq.cloud.base.configuration.BaseConfiguration;

import java.util.List;

public class ProxyConfiguration extends BaseConfiguration {

    private List<HostInfo> proxies;
    private List<HostInfo> noProxies;

    public ProxyConfiguration() {
    }

    @Override
    public String key() {
        return "proxy";
    }

    @Override
    public void setDefaultConfiguration() {
        proxies = Lists.newArrayList();
    }

    public List<HostInfo> getProxies() {
        return proxies;
    }

    public void setProxies(List<HostInfo> proxies) {
        this.proxies = proxies;
    }

    public List<HostInfo> getNoProxies() {
        return noProxies;
    }

    public void setNoProxies(List<HostInfo> noProxies) {
        this.noProxies = noProxies;
    }
}
