/*
 * Names a collection for a user by key, plus a collectionOnly flag; the three-argument constructor
 * sets all of them, while the no-arg one leaves both keys null and the flag false.
 */
package com.landabex.bezeq.cloud.library.dataapi.representations.collection;

import com.landabex.bezeq.cloud.entities.dataapi.ObjectRequest;

public class CollectionInfoRequest  extends ObjectRequest {

	private String userKey;
	private String collectionKey;
	private boolean collectionOnly;
	
	public CollectionInfoRequest() {
		super();
	}

	public CollectionInfoRequest(String userKey, String collectionKey, boolean collectionOnly) {
		super();
		this.userKey = userKey;
		this.collectionKey = collectionKey;
		this.collectionOnly = collectionOnly;
	}

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public String getCollectionKey() {
		return collectionKey;
	}

	public void setCollectionKey(String collectionKey) {
		this.collectionKey = collectionKey;
	}

	/**
	 * A primitive boolean, so this never returns null; it reports false until set.
	 */
	public boolean isCollectionOnly() {
		return collectionOnly;
	}

	public void setCollectionOnly(boolean collectionOnly) {
		this.collectionOnly = collectionOnly;
	}
}
