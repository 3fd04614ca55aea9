/*
 * Describes a cloud to create by name, description and owner key, with the cloud's own key set
 * through the inherited setter, as createUser does with the customer id. Setters return this, so
 * calls chain.
 */
package com.landabex.bezeq.cloud.library.dataapi.representations.cloud;

import com.landabex.bezeq.cloud.entities.dataapi.ObjectRequest;

public class CloudRequest  extends ObjectRequest {
	
	private String name;
	private String description;
	private String ownerKey;

	public String getName() {
		return name;
	}
	public CloudRequest setName(String name) {
		this.name = name;
		return this;
	}
	public String getDescription() {
		return description;
	}
	public CloudRequest setDescription(String description) {
		this.description = description;
		return this;
	}
	public String getOwnerKey() {
		return ownerKey;
	}
	public CloudRequest setOwnerKey(String ownerKey) {
		this.ownerKey = ownerKey;
		return this;
	}
	
}
