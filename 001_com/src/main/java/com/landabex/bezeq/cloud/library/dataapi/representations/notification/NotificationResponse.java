/*
 * Turns a Notification into the data API answer, keeping its type and owner key beside what
 * ObjectResponse holds.
 */
package com.landabex.bezeq.cloud.library.dataapi.representations.notification;

import com.landabex.bezeq.cloud.entities.dataapi.ObjectResponse;
import com.landabex.bezeq.cloud.entities.notifications.Notification;

import io.vertx.core.json.JsonObject;

public class NotificationResponse extends ObjectResponse<Notification>
{
	private String type;
	private String ownerKey;

	public NotificationResponse()
	{
	}

	public NotificationResponse(JsonObject json)
	{
		super(json);
		// Unlike copy, this reads straight from the JSON rather than through a Notification; a
		// missing key leaves the field null.
		this.type = json.getString("type");
		this.ownerKey = json.getString("ownerKey");
	}

	@Override
	public void copy(Notification obj)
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
