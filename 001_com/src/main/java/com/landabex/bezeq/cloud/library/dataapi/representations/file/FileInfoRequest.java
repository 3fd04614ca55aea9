/*
 * Carries the user key and file key that identify a file, plus a permanent flag, as an
 * ObjectRequest; both constructors leave permanent false.
 */
package com.landabex.bezeq.cloud.library.dataapi.representations.file;

import com.landabex.bezeq.cloud.entities.dataapi.ObjectRequest;

public class FileInfoRequest extends ObjectRequest
{
	private String userKey;
	private String fileKey;
	/**
	 * Defaults to false and neither constructor sets it; only setPermanent changes it.
	 */
	private boolean permanent = false;

	public FileInfoRequest()
	{
	}

	public FileInfoRequest(String userKey, String fileKey)
	{
		this.userKey = userKey;
		this.fileKey = fileKey;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	public String getFileKey()
	{
		return fileKey;
	}

	public void setFileKey(String fileKey)
	{
		this.fileKey = fileKey;
	}

	public boolean isPermanent()
	{
		return permanent;
	}

	public void setPermanent(boolean permanent)
	{
		this.permanent = permanent;
	}
}
