package com.landabex.bezeq.cloud.library.dataapi.representations.activity;

import com.landabex.bezeq.cloud.entities.dataapi.ObjectRequest;

/**
 * A new activity of the owning user; the fields are the names Activity reads.
 */
public class ActivityRequest extends ObjectRequest
{
	private String type;
	private String ownerKey;

	public void setType(String type)
	{
		this.type = type;
	}

	public void setOwnerKey(String ownerKey)
	{
		this.ownerKey = ownerKey;
	}
}
