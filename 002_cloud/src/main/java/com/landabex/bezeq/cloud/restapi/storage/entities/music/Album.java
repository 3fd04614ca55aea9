package com.landabex.bezeq.cloud.restapi.storage.entities.music;

import com.landabex.bezeq.cloud.entities.PrintableJsonObject;

import java.util.List;

/**
 * The songs of one album name, grouped by the album queries; it is not stored.
 */
public class Album extends PrintableJsonObject {
	
	private String name;
	private List<Song> songs;
	
	public String getName() {
		return name;
	}
	
	public List<Song> getSongs() {
		return songs;
	}
}
