package com.landabex.bezeq.cloud.restapi.ddntester.configuration;

import com.landabex.bezeq.cloud.web.base.configuration.BaseRestAPIConfiguration;

/**
 * DDNTester rest api configuration
 */
public class DDNTesterConfiguration extends BaseRestAPIConfiguration {

	private String ddnHost;
	private int ddnPort;
	
	/**
	 * Default for ddntester
	 */
	@Override
	public void setDefaultConfiguration() {

		// Default
		super.setDefaultConfiguration();
		
		ddnHost = "10.236.151.56";
		ddnPort = 80;
	}
	
	public String getDdnHost() {
		return ddnHost;
	}

	public int getDdnPort() {
		return ddnPort;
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
