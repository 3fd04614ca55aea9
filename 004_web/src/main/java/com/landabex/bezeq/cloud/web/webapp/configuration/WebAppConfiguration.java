package com.landabex.bezeq.cloud.web.webapp.configuration;

import com.landabex.bezeq.cloud.web.base.configuration.BaseWebApplicationConfiguration;

/**
 * Settings of the web application, under the "webapp" key.
 */
public class WebAppConfiguration extends BaseWebApplicationConfiguration {

    @Override
    public String key() {
        return "webapp";
    }
}
