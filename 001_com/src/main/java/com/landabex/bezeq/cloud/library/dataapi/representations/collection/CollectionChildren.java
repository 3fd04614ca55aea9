package com.landabex.bezeq.cloud.library.dataapi.representations.collection;

import com.google.common.collect.Lists;
import com.landabex.bezeq.cloud.library.dataapi.representations.file.FileResponse;

import java.util.List;

/**
 * The sub-collections and files directly inside a collection. Both lists start empty.
 */
public class CollectionChildren {

	private List<CollectionResponse> collections = Lists.newArrayList();
	private List<FileResponse> files = Lists.newArrayList();

	public List<CollectionResponse> getCollections() {
		return collections;
	}
	public List<FileResponse> getFiles() {
		return files;
	}
}
