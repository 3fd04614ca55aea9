package com.landabex.bezeq.cloud.library.dataapi.representations.notification;

import com.landabex.bezeq.cloud.entities.dataapi.ObjectRequest;

/**
 * A new notification for the owning user; type is a NotificationType value.
 */
public class NotificationRequest extends ObjectRequest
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
