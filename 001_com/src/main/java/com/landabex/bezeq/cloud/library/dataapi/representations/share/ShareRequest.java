package com.landabex.bezeq.cloud.library.dataapi.representations.share;

import com.google.common.collect.Lists;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectRequest;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;

/**
 * The collections and files (by key) to share, unshare or reshare. Both lists start empty; the
 * fields are the names Share reads.
 */
public class ShareRequest extends ObjectRequest
{
	private List<String> collections = Lists.newArrayList();
	private List<String> files = Lists.newArrayList();
	private String permission;
	private String type;
	private String ownerKey;
	private String ownerEmail;

	public ShareRequest()
	{
	}

	/**
	 * Reads "collections", "files", "permission" and "type" as the client sends them.
	 */
	public ShareRequest(JsonObject json)
	{
		json.getJsonArray("collections", new JsonArray()).forEach(key -> collections.add((String) key));
		json.getJsonArray("files", new JsonArray()).forEach(key -> files.add((String) key));
		this.permission = json.getString("permission");
		this.type = json.getString("type");
	}

	public List<String> getCollections()
	{
		return collections;
	}

	public List<String> getFiles()
	{
		return files;
	}

	public String getPermission()
	{
		return permission;
	}

	public String getType()
	{
		return type;
	}

	public String getOwnerKey()
	{
		return ownerKey;
	}

	public void setOwnerKey(String ownerKey)
	{
		this.ownerKey = ownerKey;
	}

	public void setOwnerEmail(String ownerEmail)
	{
		this.ownerEmail = ownerEmail;
	}
}
