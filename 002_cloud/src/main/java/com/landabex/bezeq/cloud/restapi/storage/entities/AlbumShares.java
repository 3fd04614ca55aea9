package com.landabex.bezeq.cloud.restapi.storage.entities;

import com.landabex.bezeq.cloud.entities.PrintableJsonObject;
import com.landabex.bezeq.cloud.library.dataapi.representations.collection.CollectionResponse;

import java.util.List;

/**
 * The shared albums the user sees, as the single row of get-shared-albums.
 */
public class AlbumShares extends PrintableJsonObject {
	
	private List<CollectionResponse> albums;
	
	public List<CollectionResponse> getAlbums() {
		return albums;
	}
}
