/*
 * Storage REST API settings on top of the base REST configuration: a listen port plus host, port
 * and policy for the current DDN backend and host and port for an older one.
 */
package com.landabex.bezeq.cloud.restapi.storage.configuration;

import com.landabex.bezeq.cloud.web.base.configuration.BaseRestAPIConfiguration;

public class StorageConfiguration extends BaseRestAPIConfiguration {
	
	private String ddnHost;
	private int ddnPort;
	private String ddnPolicy;
	
	private String oldDdnHost;
	private int oldDdnPort;
	
	/**
	 * The base defaults are applied first so that the port set here to 8080 replaces the inherited
	 * value.
	 */
	public void setDefaultConfiguration(){
		super.setDefaultConfiguration();
		
		setPort( 8080 );
		ddnHost = "localhost";
		ddnPort = 80;
		ddnPolicy = "TEST_POLICY";
		
		oldDdnHost = "localhost";
		oldDdnPort = 80;
	}

	/**
	 * A fixed "storage" identifier for this configuration.
	 */
	public String key() {
		return "storage";
	}
	
	public String getDdnHost() {
		return ddnHost;
	}

	public void setDdnHost(String ddnHost) {
		this.ddnHost = ddnHost;
	}

	public int getDdnPort() {
		return ddnPort;
	}

	public void setDdnPort(int ddnPort) {
		this.ddnPort = ddnPort;
	}
	
	public String getDdnPolicy() {
		return ddnPolicy;
	}

	public void setDdnPolicy(String ddnPolicy) {
		this.ddnPolicy = ddnPolicy;
	}

	public String getOldDdnHost() {
		return oldDdnHost;
	}

	public void setOldDdnHost(String oldDdnHost) {
		this.oldDdnHost = oldDdnHost;
	}

	public int getOldDdnPort() {
		return oldDdnPort;
	}

	public void setOldDdnPort(int oldDdnPort) {
		this.oldDdnPort = oldDdnPort;
	}
}
