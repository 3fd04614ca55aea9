/*
 * Holds the settings of an auth REST service: a validation URI, separate API and UI host and port
 * pairs, and an SSL flag, on top of the base REST configuration. It also supplies default values
 * for all of them.
 */
package com.landabex.bezeq.cloud.restapi.auth.configuration;

import com.landabex.bezeq.cloud.web.base.configuration.BaseRestAPIConfiguration;

public class AuthConfiguration extends BaseRestAPIConfiguration {

	private boolean bezeqAuthSSL;
	private String bezeqValidateUri;
	private String bezeqAuthAPIHost;
	private int bezeqAuthAPIPort;
	private String bezeqAuthUIHost;
	private int bezeqAuthUIPort;

	@Override
	public void setDefaultConfiguration() {
		// Base defaults are applied first so that the values set below override them. The listen
		// port becomes 8080, and both the API and UI endpoints default to localhost port 80
		// without SSL.
		super.setDefaultConfiguration();
		setPort(8080);
		setBezeqValidateUri("/validation");
		setBezeqAuthAPIHost("localhost");
		setBezeqAuthAPIPort(80);
		setBezeqAuthUIHost("localhost");
		setBezeqAuthUIPort(80);
		setBezeqAuthSSL(false);
	}

	@Override
	public String key() {
		// Fixed identifier "auth" returned for this configuration.
		return "auth";
	}

	public boolean isBezeqAuthSSL() {
		return bezeqAuthSSL;
	}

	public void setBezeqAuthSSL(boolean bezeqAuthSSL) {
		this.bezeqAuthSSL = bezeqAuthSSL;
	}

	public String getBezeqValidateUri() {
		return bezeqValidateUri;
	}

	public void setBezeqValidateUri(String bezeqValidateUri) {
		this.bezeqValidateUri = bezeqValidateUri;
	}

	public String getBezeqAuthAPIHost() {
		return bezeqAuthAPIHost;
	}

	public void setBezeqAuthAPIHost(String bezeqAuthAPIHost) {
		this.bezeqAuthAPIHost = bezeqAuthAPIHost;
	}

	public int getBezeqAuthAPIPort() {
		return bezeqAuthAPIPort;
	}

	public void setBezeqAuthAPIPort(int bezeqAuthAPIPort) {
		this.bezeqAuthAPIPort = bezeqAuthAPIPort;
	}

	public String getBezeqAuthUIHost() {
		return bezeqAuthUIHost;
	}

	public void setBezeqAuthUIHost(String bezeqAuthUIHost) {
		this.bezeqAuthUIHost = bezeqAuthUIHost;
	}

	public int getBezeqAuthUIPort() {
		return bezeqAuthUIPort;
	}

	public void setBezeqAuthUIPort(int bezeqAuthUIPort) {
		this.bezeqAuthUIPort = bezeqAuthUIPort;
	}
}
