package com.landabex.bezeq.cloud.library.dataapi.representations.post;

import com.google.common.collect.Lists;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectRequest;

import java.util.List;

/**
 * A new post of the owning user. content and collections hold keys and start empty, since Post
 * reads both as lists.
 */
public class PostRequest extends ObjectRequest
{
	private String type;
	private String message;
	private String ownerKey;
	private int count;
	private List<String> content = Lists.newArrayList();
	private List<String> collections = Lists.newArrayList();

	public void setType(String type)
	{
		this.type = type;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public void setOwnerKey(String ownerKey)
	{
		this.ownerKey = ownerKey;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public void setContent(List<String> content)
	{
		this.content = content;
	}

	public void setCollections(List<String> collections)
	{
		this.collections = collections;
	}
}
