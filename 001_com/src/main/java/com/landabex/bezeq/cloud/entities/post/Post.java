/*
 * Stored entity for a post in the "posts" collection, built either empty or from a JSON document.
 * It carries a type, attached file infos and collections, a message, a priority and an owner key,
 * plus per-user view, open and use markers. The JSON constructor and defaults() each supply
 * fallbacks, and these differ slightly, so check both when adding a field.
 */
package com.landabex.bezeq.cloud.entities.post;

import com.google.common.collect.Lists;
import com.landabex.bezeq.cloud.entities.Entity;
import com.landabex.bezeq.cloud.entities.collection.Collection;
import com.landabex.bezeq.cloud.entities.dataapi.info.FileInfo;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;

public class Post extends Entity
{

	public final static String COLLECTION = "posts";

	private String type;
	private List<FileInfo> content;
	private List<Collection> collections;
	private String message;
	private int priority;
	private String ownerKey;
	private int count; // how many times post was seen by user
	private boolean read; // if user clicked open to the content of the post
	private boolean used; // if user used the post

	public Post()
	{
		super();
	}
	
	/**
	 * Missing keys fall back to empty lists, an empty message, zero priority and count, and false
	 * flags. type and ownerKey stay null when absent, so a post read from {} has no type even
	 * though defaults() sets one.
	 */
	public Post(JsonObject json)
	{
		super(json);
		this.type = json.getString("type");
		this.content = extractList(json.getJsonArray("content",new JsonArray()), FileInfo.class);
		this.collections = extractList(json.getJsonArray("collections",new JsonArray()), Collection.class);
		this.message = json.getString("message","");
		this.priority = json.getInteger("priority",0);
		this.ownerKey = json.getString("ownerKey");
		this.count = json.getInteger("count",0);
		this.read = json.getBoolean("read", false);		
		this.used = json.getBoolean("used", false);
	}

	/**
	 * Unlike the JSON constructor, this leaves message null and picks ALBUM_SUGGESTION as the
	 * type.
	 */
	@Override
	protected void defaults()
	{
		this.type = PostType.ALBUM_SUGGESTION;
		this.content = Lists.newArrayList();
		this.collections = Lists.newArrayList();
		this.priority = 0;
		this.count = 0;
		this.read = false;
		this.used = false;
	}

	@Override
	public String collection()
	{
		return COLLECTION;
	}

	public String getType()
	{
		return type;
	}

	/**
	 * setType, setContent, setPriority and setMessage return this for chaining; the other setters
	 * return nothing.
	 */
	public Post setType(String type)
	{
		this.type = type;
		return this;
	}

	public List<FileInfo> getContent()
	{
		return content;
	}

	public Post setContent(List<FileInfo> content)
	{
		this.content = content;
		return this;
	}

	public int getPriority()
	{
		return priority;
	}

	public Post setPriority(int priority)
	{
		this.priority = priority;
		return this;
	}

	public String getMessage()
	{
		return message;
	}

	public Post setMessage(String message)
	{
		this.message = message;
		return this;
	}

	public String getOwnerKey()
	{
		return ownerKey;
	}

	public void setOwnerKey(String ownerKey)
	{
		this.ownerKey = ownerKey;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public boolean isRead()
	{
		return read;
	}

	public void setRead(boolean read)
	{
		this.read = read;
	}

	public List<Collection> getCollections()
	{
		return collections;
	}

	public void setCollections(List<Collection> collections)
	{
		this.collections = collections;
	}

	public boolean isUsed()
	{
		return used;
	}

	public void setUsed(boolean used)
	{
		this.used = used;
	}
	
	
	

}
