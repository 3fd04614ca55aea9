/*
 * Adds a song list to the collection response; with no initializer or setter here, it stays null
 * until mapped.
 */
package com.landabex.bezeq.cloud.restapi.storage.entities.music;

import com.landabex.bezeq.cloud.library.dataapi.representations.collection.CollectionResponse;

import java.util.List;

/**
 * A PLAYLIST collection with its songs.
 */
public class Playlist extends CollectionResponse {
	
	private List<Song> songs;
	
	public List<Song> getSongs() {
		return songs;
	}
}
