/*
 * Carries the fields of a collection to create. Callers fill it through the setters, and only the
 * storage key, parent key and file key list can be read back here.
 */
package com.landabex.bezeq.cloud.library.dataapi.representations.collection;

import com.google.common.collect.Lists;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectRequest;

import java.util.List;

/**
 * A new collection. Without a parent key it hangs under the storage. files holds the keys of the
 * files it starts with, and starts empty.
 */
public class CollectionRequest extends ObjectRequest {

	private String name;
	private String ownerKey;
	private String type;
	private String subType;
	private boolean isLock;
	private String storageKey;
	private String parentKey;
	/**
	 * setFiles replaces this list rather than adding to it, so passing null there makes getFiles
	 * return null instead of the empty default.
	 */
	private List<String> files = Lists.newArrayList();
	/**
	 * Unlike files, this has no initializer, so it stays null until setLocation is called.
	 */
	private List<String> location;

	public void setName(String name) {
		this.name = name;
	}
	public void setOwnerKey(String ownerKey) {
		this.ownerKey = ownerKey;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setSubType(String subType) {
		this.subType = subType;
	}
	public void setLock(boolean isLock) {
		this.isLock = isLock;
	}
	public String getStorageKey() {
		return storageKey;
	}
	public void setStorageKey(String storageKey) {
		this.storageKey = storageKey;
	}
	public String getParentKey() {
		return parentKey;
	}
	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}
	public List<String> getFiles() {
		return files;
	}
	public void setFiles(List<String> files) {
		this.files = files;
	}
	public void setLocation(List<String> location) {
		this.location = location;
	}
}
