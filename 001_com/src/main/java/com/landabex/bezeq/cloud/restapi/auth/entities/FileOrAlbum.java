package com.landabex.bezeq.cloud.restapi.auth.entities;

import com.landabex.bezeq.cloud.entities.collection.Collection;
import com.landabex.bezeq.cloud.entities.dataapi.info.FileInfo;

import java.util.List;

/**
 * The files and albums of one year ago, as the single row of
 * get-user-files-or-album-one-year-ago.
 */
public class FileOrAlbum {

	private List<FileInfo> files;
	private List<Collection> albums;

	public List<FileInfo> getFiles() {
		return files;
	}

	public List<Collection> getAlbums() {
		return albums;
	}
}
