/*
 * Holds a stored file as the data API returns it. It has no setters, so its fields change only
 * inside copy. The JSON constructor builds a File from the same JSON and passes it to copy, so the
 * names and fallbacks File(JsonObject) uses decide what is read. copy can also be called directly
 * with a File already loaded. Each field maps one to one to a File getter and has a read-only
 * getter here.
 */
package com.landabex.bezeq.cloud.library.dataapi.representations.file;

import com.landabex.bezeq.cloud.entities.dataapi.ObjectResponse;
import com.landabex.bezeq.cloud.entities.dataapi.info.DDNObjectInfo;
import com.landabex.bezeq.cloud.entities.file.File;

import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;

public class FileResponse extends ObjectResponse<File>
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
	private String shareKey;
	private boolean legacy;
	private String uploadedBy;
	private boolean suggested;

	public FileResponse()
	{
	}

	/**
	 * Reads the same names, with the same fallbacks, as File(JsonObject).
	 */
	public FileResponse(JsonObject json)
	{
		super(json);
		// The File is built only to reuse its parsing of the JSON.
		copy(new File(json));
		// This must stay after copy, which has already set shareKey from the File. It overwrites
		// that value with the raw "shareKey" entry, which is null when the key is absent.
		this.shareKey = json.getString("shareKey");
	}

	@Override
	public void copy(File obj)
	{
		super.copy(obj);
		this.name = obj.getName();
		this.description = obj.getDescription();
		this.mime = obj.getMime();
		this.favorite = obj.isFavorite();
		this.path = obj.getPath();
		this.type = obj.getType();
		this.ddn = obj.getDdn();
		this.tags = obj.getTags();
		this.isLock = obj.isLock();
		this.size = obj.getSize();
		this.ext = obj.getExt();
		this.state = obj.getState();
		this.source = obj.getSource();
		this.ownerKey = obj.getOwnerKey();
		this.permission = obj.getPermission();
		// This is the only value the JSON constructor later replaces; a direct call to copy keeps
		// this one.
		this.shareKey = obj.getShareKey();
		this.legacy = obj.isLegacy();
		this.uploadedBy = obj.getUploadedBy();
		this.suggested = obj.isSuggested();
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getMime()
	{
		return mime;
	}

	public boolean isFavorite()
	{
		return favorite;
	}

	public String getPath()
	{
		return path;
	}

	public String getType()
	{
		return type;
	}

	public DDNObjectInfo getDdn()
	{
		return ddn;
	}

	public List<String> getTags()
	{
		return tags;
	}

	public boolean isLock()
	{
		return isLock;
	}

	public long getSize()
	{
		return size;
	}

	public Map<String, Object> getExt()
	{
		return ext;
	}

	public String getState()
	{
		return state;
	}

	public String getSource()
	{
		return source;
	}

	public String getOwnerKey()
	{
		return ownerKey;
	}

	public String getPermission()
	{
		return permission;
	}

	public String getShareKey()
	{
		return shareKey;
	}

	public boolean isLegacy()
	{
		return legacy;
	}

	public String getUploadedBy()
	{
		return uploadedBy;
	}

	public boolean isSuggested()
	{
		return suggested;
	}
}
