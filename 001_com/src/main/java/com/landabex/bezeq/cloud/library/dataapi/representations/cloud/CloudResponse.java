/*
 * A cloud response with two ways in: the JSON constructor for raw rows and copy for a Cloud
 * entity.
 */
package com.landabex.bezeq.cloud.library.dataapi.representations.cloud;

import com.landabex.bezeq.cloud.entities.cloud.Cloud;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectResponse;

import io.vertx.core.json.JsonObject;

public class CloudResponse extends ObjectResponse<Cloud> {

	private String name;
	private String description;
	private String ownerKey;

	public CloudResponse() {
	}

	public CloudResponse(JsonObject json) {
		// Missing timestamps become 0 here through the superclass, unlike Entity, which uses the
		// current time.
		super(json);
		this.name = json.getString("name");
		this.description = json.getString("description");
		this.ownerKey = json.getString("ownerKey");
	}

	@Override
	public void copy(Cloud obj) {
		// The superclass copy runs first, so key, id and timestamps also come from the entity.
		super.copy(obj);
		this.name = obj.getName();
		this.description = obj.getDescription();
		this.ownerKey = obj.getOwnerKey();
	}

	public String getName() {
		return name;
	}
	public String getDescription() {
		return description;
	}
	public String getOwnerKey() {
		return ownerKey;
	}
}
