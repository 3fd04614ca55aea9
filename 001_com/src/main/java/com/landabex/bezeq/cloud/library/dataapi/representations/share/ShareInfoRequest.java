/*
 * Carries a user key and a share key as an ObjectRequest, set through the two-argument constructor
 * or the setters.
 */
package com.landabex.bezeq.cloud.library.dataapi.representations.share;

import com.landabex.bezeq.cloud.entities.dataapi.ObjectRequest;

public class ShareInfoRequest extends ObjectRequest
{
	private String userKey;
	private String shareKey;

	/**
	 * Leaves both keys null until the setters fill them in.
	 */
	public ShareInfoRequest()
	{
	}

	public ShareInfoRequest(String userKey, String shareKey)
	{
		this.userKey = userKey;
		this.shareKey = shareKey;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	public String getShareKey()
	{
		return shareKey;
	}

	public void setShareKey(String shareKey)
	{
		this.shareKey = shareKey;
	}
}
