/*
 * Represents a storage as an ObjectResponse of Storage, built either from a JSON object or by
 * copying a Storage entity. The JSON constructor fills every field, with defaults or null for
 * absent keys, while copy fills only name, description and plan.
 */
package com.landabex.bezeq.cloud.library.dataapi.representations.storage;

import com.landabex.bezeq.cloud.entities.dataapi.ObjectResponse;
import com.landabex.bezeq.cloud.entities.dataapi.info.UserInfo;
import com.landabex.bezeq.cloud.entities.storage.Storage;

import io.vertx.core.json.JsonObject;

public class StorageResponse extends ObjectResponse<Storage>
{

	private String name;
	private String description;
	private String plan;
	private UserInfo owner;
	private long size;
	private RootCollectionsInfo rootCollections;

	public StorageResponse()
	{

	}

	public StorageResponse(JsonObject json)
	{
		super(json);
		setName(json.getString("name"));
		setDescription(json.getString("description"));
		// An absent plan becomes "UNLIMITED" and an absent size becomes 0, so a bare {"name":"x"}
		// yields plan UNLIMITED and size 0.
		setPlan(json.getString("plan", "UNLIMITED"));
		setSize(json.getLong("size", 0L));

		// Owner and rootCollections stay null unless their nested objects are present.
		JsonObject jsonObject = json.getJsonObject("owner");
		if (jsonObject != null)
		{
			setOwner(new UserInfo(jsonObject));
		}
		JsonObject rootCollectionsJson = json.getJsonObject("rootCollections");
		if (rootCollectionsJson != null)
		{
			setRootCollections(new RootCollectionsInfo(rootCollectionsJson));
		}
	}

	/**
	 * Runs the superclass copy first, then overwrites name, description and plan; size, owner and
	 * rootCollections keep their previous values.
	 */
	@Override
	public void copy(Storage s)
	{
		super.copy(s);
		setName(s.getName());
		setDescription(s.getDescription());
		setPlan(s.getPlan());
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getPlan()
	{
		return plan;
	}

	public void setPlan(String plan)
	{
		this.plan = plan;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public UserInfo getOwner()
	{
		return owner;
	}

	public void setOwner(UserInfo owner)
	{
		this.owner = owner;
	}

	public RootCollectionsInfo getRootCollections()
	{
		return rootCollections;
	}

	public void setRootCollections(RootCollectionsInfo rootCollections)
	{
		this.rootCollections = rootCollections;
	}
}
