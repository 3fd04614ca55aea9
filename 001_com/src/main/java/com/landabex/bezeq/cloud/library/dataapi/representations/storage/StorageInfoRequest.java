/*
 * Carries a user key and a storage key as an ObjectRequest, filled either by the two-argument
 * constructor or by the setters.
 */
package com.landabex.bezeq.cloud.library.dataapi.representations.storage;

import com.landabex.bezeq.cloud.entities.dataapi.ObjectRequest;

public class StorageInfoRequest extends ObjectRequest 
{
	private String userKey;
	private String storageKey;

	/**
	 * Leaves both keys null until setUserKey and setStorageKey are called.
	 */
	public StorageInfoRequest()
	{
	}

	public StorageInfoRequest(String userKey, String storageKey)
	{
		this.userKey = userKey;
		this.storageKey = storageKey;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	public String getStorageKey()
	{
		return storageKey;
	}

	public void setStorageKey(String storageKey)
	{
		this.storageKey = storageKey;
	}

}
