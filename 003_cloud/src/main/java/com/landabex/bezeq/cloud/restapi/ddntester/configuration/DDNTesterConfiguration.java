package com.landabex.bezeq.cloud.restapi.ddntester.configuration;

import com.landabex.bezeq.cloud.web.base.configuration.BaseRestAPIConfiguration;

/**
 * DDNTester rest api configuration
 */
public class DDNTesterConfiguration extends BaseRestAPIConfiguration {

	
	/**
	 * Default for ddntester
	 */
	@Override
	public void setDefaultConfiguration() {

		// Default
		super.setDefaultConfiguration();
	}
	
	
	// ==============================================
	// Configuration Key
	// ==============================================
	/**
	 * Returns the configuration key of this service
	 */
	@Override
	public String key() {
		// This matches servicePath without the leading slash. Changing one without the other
		// splits the naming of the service.
		return "ddntester";
	}
}
