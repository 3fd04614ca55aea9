/*
 * Holds three collection keys read from a JSON object; the JSON constructor and mapObject both go
 * through map, so the two paths fill the fields the same way.
 */
package com.landabex.bezeq.cloud.library.dataapi.representations.storage;

import com.landabex.bezeq.cloud.entities.ISubEntity;

import io.vertx.core.json.JsonObject;

public class RootCollectionsInfo implements ISubEntity
{
	private String docsKey;
	private String galleryKey;
	private String musicKey;

	public RootCollectionsInfo()
	{
	}

	public RootCollectionsInfo(JsonObject json)
	{
		map(json);
	}

	@Override
	public void mapObject(JsonObject json)
	{
		map(json);
	}

	/**
	 * Reads each key with getString, so a missing key leaves that field null and a repeat call
	 * overwrites all three fields.
	 */
	private void map(JsonObject json)
	{
		this.galleryKey = json.getString("galleryKey");
		this.docsKey = json.getString("docsKey");
		this.musicKey = json.getString("musicKey");
	}

	public String getDocsKey()
	{
		return docsKey;
	}

	public void setDocsKey(String docsKey)
	{
		this.docsKey = docsKey;
	}

	public String getGalleryKey()
	{
		return galleryKey;
	}

	public void setGalleryKey(String galleryKey)
	{
		this.galleryKey = galleryKey;
	}

	public String getMusicKey()
	{
		return musicKey;
	}

	public void setMusicKey(String musicKey)
	{
		this.musicKey = musicKey;
	}
}
