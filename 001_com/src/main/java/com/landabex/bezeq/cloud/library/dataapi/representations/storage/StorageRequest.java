/*
 * Gathers a storage's name, description, owner key, cloud key and a new-user flag as an
 * ObjectRequest built through chained setters.
 */
package com.landabex.bezeq.cloud.library.dataapi.representations.storage;

import com.landabex.bezeq.cloud.entities.dataapi.ObjectRequest;

public class StorageRequest extends ObjectRequest
{

	private String name;
	private String description;
	private String ownerKey;
	private String cloudKey;
	private boolean isNewUser;

	public String getName()
	{
		return name;
	}

	/**
	 * Returns this so the setters can be chained, e.g. new
	 * StorageRequest().setName(n).setOwnerKey(k).
	 */
	public StorageRequest setName(String name)
	{
		this.name = name;
		return this;
	}

	public String getDescription()
	{
		return description;
	}

	public StorageRequest setDescription(String description)
	{
		this.description = description;
		return this;
	}

	public String getOwnerKey()
	{
		return ownerKey;
	}

	public StorageRequest setOwnerKey(String ownerKey)
	{
		this.ownerKey = ownerKey;
		return this;
	}

	public String getCloudKey()
	{
		return cloudKey;
	}

	public StorageRequest setCloudKey(String cloudKey)
	{
		this.cloudKey = cloudKey;
		return this;
	}

	public boolean isNewUser()
	{
		return isNewUser;
	}

	/**
	 * Returns void, unlike the other setters, so call it outside a chain; the flag stays false
	 * until then.
	 */
	public void setNewUser(boolean newUser)
	{
		this.isNewUser = newUser;
	}
}
