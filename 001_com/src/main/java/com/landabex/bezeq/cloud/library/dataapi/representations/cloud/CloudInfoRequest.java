/*
 * Carries a user key and a cloud key as one ObjectRequest; both stay null when built with the
 * no-arg constructor.
 */
package com.landabex.bezeq.cloud.library.dataapi.representations.cloud;

import com.landabex.bezeq.cloud.entities.dataapi.ObjectRequest;

public class CloudInfoRequest extends ObjectRequest {
	
	private String userKey;
	private String cloudKey;

	public CloudInfoRequest() {
		super();
	}

	/**
	 * Sets both keys in one call.
	 */
	public CloudInfoRequest(String userKey, String cloudKey) {
		super();
		this.userKey = userKey;
		this.cloudKey = cloudKey;
	}

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public String getCloudKey() {
		return cloudKey;
	}

	public void setCloudKey(String cloudKey) {
		this.cloudKey = cloudKey;
	}
}
