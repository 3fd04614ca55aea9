/*
 * Lists the item ids to add to and remove from a collection, each starting as an empty list so
 * neither getter returns null unless a setter passes one.
 */
package com.landabex.bezeq.cloud.library.dataapi.representations.collection;

import com.google.common.collect.Lists;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectRequest;

import java.util.List;

public class CollectionItemsRequest extends ObjectRequest {
	
	private List<String> addItemsIds = Lists.newArrayList();
	private List<String> removeItemsIds = Lists.newArrayList();
	
	/**
	 * Returns the held list itself, so changes made through it alter the request.
	 */
	public List<String> getAddItemsIds() {
		return addItemsIds;
	}
	public void setAddItemsIds(List<String> addItemsIds) {
		this.addItemsIds = addItemsIds;
	}
	public List<String> getRemoveItemsIds() {
		return removeItemsIds;
	}
	public void setRemoveItemsIds(List<String> removeItemsIds) {
		this.removeItemsIds = removeItemsIds;
	}
}
