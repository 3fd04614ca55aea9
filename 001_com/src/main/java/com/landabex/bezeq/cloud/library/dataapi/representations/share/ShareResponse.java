package com.landabex.bezeq.cloud.library.dataapi.representations.share;

import com.landabex.bezeq.cloud.entities.dataapi.ObjectResponse;
import com.landabex.bezeq.cloud.entities.dataapi.info.FileInfo;
import com.landabex.bezeq.cloud.entities.share.Share;
import com.landabex.bezeq.cloud.library.dataapi.representations.collection.CollectionContent;

import io.vertx.core.json.JsonObject;

import java.util.List;

/**
 * A share with the content of its collections and its files, as get-share returns it.
 */
public class ShareResponse extends ObjectResponse<Share>
{
	private List<CollectionContent> collections;
	private List<FileInfo> files;
	private String permission;
	private String type;
	private String ownerKey;
	private String ownerEmail;

	public ShareResponse()
	{
	}

	/**
	 * A stored share holds only keys in "collections" and "files", so those two are not read here.
	 */
	public ShareResponse(JsonObject json)
	{
		super(json);
		this.permission = json.getString("permission");
		this.type = json.getString("type");
		this.ownerKey = json.getString("ownerKey");
		this.ownerEmail = json.getString("ownerEmail");
	}

	public List<CollectionContent> getCollections()
	{
		return collections;
	}

	public List<FileInfo> getFiles()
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

	public String getOwnerEmail()
	{
		return ownerEmail;
	}
}
