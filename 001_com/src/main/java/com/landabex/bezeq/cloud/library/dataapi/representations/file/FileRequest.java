package com.landabex.bezeq.cloud.library.dataapi.representations.file;

import com.landabex.bezeq.cloud.entities.dataapi.ObjectRequest;
import com.landabex.bezeq.cloud.entities.dataapi.info.DDNObjectInfo;
import com.landabex.bezeq.cloud.entities.file.File;

import java.util.List;
import java.util.Map;

/**
 * A file to record. The fields are the names File(JsonObject) reads. Without a parent key the file
 * goes into the owner's root collection for its type.
 */
public class FileRequest extends ObjectRequest
{
	private String name;
	private String description;
	private String mime;
	private boolean favorite;
	private String path;
	private String type;
	private DDNObjectInfo ddn;
	private List<String> tags;
	private boolean isLock;
	private long size;
	private Map<String, Object> ext;
	private String state;
	private String source;
	private String ownerKey;
	private String permission;
	private boolean legacy;
	private String uploadedBy;
	private boolean suggested;
	private String parentKey;

	public FileRequest()
	{
	}

	/**
	 * Takes every stored field of the file, its key included.
	 */
	public FileRequest(File file)
	{
		setKey(file.getKey());
		this.name = file.getName();
		this.description = file.getDescription();
		this.mime = file.getMime();
		this.favorite = file.isFavorite();
		this.path = file.getPath();
		this.type = file.getType();
		this.ddn = file.getDdn();
		this.tags = file.getTags();
		this.isLock = file.isLock();
		this.size = file.getSize();
		this.ext = file.getExt();
		this.state = file.getState();
		this.source = file.getSource();
		this.ownerKey = file.getOwnerKey();
		this.permission = file.getPermission();
		this.legacy = file.isLegacy();
		this.uploadedBy = file.getUploadedBy();
		this.suggested = file.isSuggested();
	}

	public String getOwnerKey()
	{
		return ownerKey;
	}

	public String getParentKey()
	{
		return parentKey;
	}

	public void setParentKey(String parentKey)
	{
		this.parentKey = parentKey;
	}
}
