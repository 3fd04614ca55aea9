/*
 * Carries a post as the data API returns it. Both the JSON constructor and copy fill it from a
 * Post, so Post(JsonObject) decides how the raw JSON is read. There is no setter, so its fields
 * change only through copy.
 */
package com.landabex.bezeq.cloud.library.dataapi.representations.post;

import com.landabex.bezeq.cloud.entities.collection.Collection;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectResponse;
import com.landabex.bezeq.cloud.entities.dataapi.info.FileInfo;
import com.landabex.bezeq.cloud.entities.post.Post;

import io.vertx.core.json.JsonObject;

import java.util.List;

public class PostResponse extends ObjectResponse<Post>
{
	private String type;
	/**
	 * PostRequest sends content and collections as key lists; here they come back from Post as
	 * FileInfo and Collection objects.
	 */
	private List<FileInfo> content;
	private List<Collection> collections;
	private String message;
	/**
	 * priority, read and used have no setter in PostRequest, so they come only from the stored
	 * Post.
	 */
	private int priority;
	private String ownerKey;
	private int count;
	private boolean read;
	private boolean used;

	public PostResponse()
	{
	}

	/**
	 * Reads the same names, with the same fallbacks, as Post(JsonObject).
	 */
	public PostResponse(JsonObject json)
	{
		super(json);
		copy(new Post(json));
	}

	@Override
	public void copy(Post obj)
	{
		super.copy(obj);
		this.type = obj.getType();
		this.content = obj.getContent();
		this.collections = obj.getCollections();
		this.message = obj.getMessage();
		this.priority = obj.getPriority();
		this.ownerKey = obj.getOwnerKey();
		this.count = obj.getCount();
		this.read = obj.isRead();
		this.used = obj.isUsed();
	}

	public String getType()
	{
		return type;
	}

	public List<FileInfo> getContent()
	{
		return content;
	}

	public List<Collection> getCollections()
	{
		return collections;
	}

	public String getMessage()
	{
		return message;
	}

	public int getPriority()
	{
		return priority;
	}

	public String getOwnerKey()
	{
		return ownerKey;
	}

	public int getCount()
	{
		return count;
	}

	public boolean isRead()
	{
		return read;
	}

	public boolean isUsed()
	{
		return used;
	}
}
