/*
 * Wraps the favorite files and collections as two lists of data API responses. Neither list has an
 * initializer or setter here, so each stays null until the row mapping sets it.
 */
package com.landabex.bezeq.cloud.restapi.storage.entities;

import com.landabex.bezeq.cloud.entities.PrintableJsonObject;
import com.landabex.bezeq.cloud.library.dataapi.representations.collection.CollectionResponse;
import com.landabex.bezeq.cloud.library.dataapi.representations.file.FileResponse;

import java.util.List;

/**
 * The user's favorite files and collections, as the single row of get-favorites.
 */
public class Favorites extends PrintableJsonObject {
	
	private List<FileResponse> files;
	private List<CollectionResponse> collections;
	
	public List<FileResponse> getFiles() {
		return files;
	}
	
	public List<CollectionResponse> getCollections() {
		return collections;
	}
}
