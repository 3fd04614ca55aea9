/*
 * Holds a collection's parent key, its children and its own details, filled from a JSON object by
 * mapObject.
 */
package com.landabex.bezeq.cloud.library.dataapi.representations.collection;

import com.landabex.bezeq.cloud.entities.dataapi.ObjectContent;

import io.vertx.core.json.JsonObject;

/**
 * 
 * Provide the children and details of a collection.
 *
 */
public class CollectionContent extends ObjectContent {
	
	private String parentKey;
	private CollectionChildren children;
	private CollectionResponse collection;
	
	/**
	 * Reads parentKey as a string and passes the children and collection objects through
	 * extractObject into CollectionChildren and CollectionResponse; a parentKey absent from the
	 * JSON becomes null through getString.
	 */
	@Override
	public void mapObject(JsonObject json) {
		
		parentKey = json.getString("parentKey");
		children = extractObject(json.getJsonObject("children"), CollectionChildren.class);
		collection = extractObject(json.getJsonObject("collection"), CollectionResponse.class);
	}

	public String getParentKey() {
		return parentKey;
	}
	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}
	public CollectionChildren getChildren() {
		return children;
	}
	public void setChildren(CollectionChildren children) {
		this.children = children;
	}
	public CollectionResponse getCollection() {
		return collection;
	}
	public void setCollection(CollectionResponse collection) {
		this.collection = collection;
	}
}
