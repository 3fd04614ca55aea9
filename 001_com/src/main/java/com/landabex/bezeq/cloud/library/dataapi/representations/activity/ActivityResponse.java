/*
 * Builds an activity response from an Activity entity. copy fills key, id and timestamps through
 * the superclass first, then type and ownerKey.
 */
package com.landabex.bezeq.cloud.library.dataapi.representations.activity;

import com.landabex.bezeq.cloud.entities.activity.Activity;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectResponse;

public class ActivityResponse extends ObjectResponse<Activity>
{
	private String type;
	private String ownerKey;

	public ActivityResponse()
	{
	}

	@Override
	public void copy(Activity obj)
	{
		super.copy(obj);
		this.type = obj.getType();
		this.ownerKey = obj.getOwnerKey();
	}

	public String getType()
	{
		return type;
	}

	public String getOwnerKey()
	{
		return ownerKey;
	}
}
