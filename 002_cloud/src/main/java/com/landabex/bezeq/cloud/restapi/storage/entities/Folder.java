/*
 * A CollectionResponse that also carries a list of Collection entities.
 */
package com.landabex.bezeq.cloud.restapi.storage.entities;

import com.google.common.collect.Lists;
import com.landabex.bezeq.cloud.entities.collection.Collection;
import com.landabex.bezeq.cloud.library.dataapi.representations.collection.CollectionResponse;

import java.util.List;

public class Folder extends CollectionResponse{
	
	/**
	 * This starts as an empty list, so getFolders returns null only after setFolders(null).
	 */
	List<Collection> folders = Lists.newArrayList();
	
	public List<Collection> getFolders() {
		return folders;
	}
	
	public void setFolders(List<Collection> folders) {
		this.folders = folders;
	}
}
