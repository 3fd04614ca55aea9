package com.landabex.bezeq.cloud.web.base.configuration;

/**
 * Settings of a web application; the same as a REST service's.
 */
public abstract class BaseWebApplicationConfiguration extends BaseRestAPIConfiguration {
}
