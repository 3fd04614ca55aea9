package com.landabex.bezeq.cloud.restapi.storage.entities.music;

import com.landabex.bezeq.cloud.entities.PrintableJsonObject;

import java.util.List;

/**
 * The albums of one artist name, grouped by the artist queries; it is not stored.
 */
public class Artist extends PrintableJsonObject {
	
	private String name;
	private List<Album> albums;
	
	public String getName() {
		return name;
	}
	
	public List<Album> getAlbums() {
		return albums;
	}
}
