/*
 * Gathers the fields of a user to create through setters; only isParent and isNew can be read back
 * here.
 */
package com.landabex.bezeq.cloud.library.dataapi.representations.user;

import com.landabex.bezeq.cloud.entities.dataapi.ObjectRequest;

/**
 * A user to create. The fields are the names User reads; isParent decides OWNER or CHILD.
 */
public class UserRequest extends ObjectRequest
{
	/**
	 * No field is checked here; any setter may be skipped, which leaves its field null.
	 */
	private String email;
	private String phone;
	/**
	 * Kept as a plain String, with no getter in this class.
	 */
	private String password;
	private String ppToken;
	private String bezeqCustomerId;
	private String bezeqIdNumber;
	/**
	 * Both booleans default to false, so a request that never calls setParent or setNew reports
	 * false for each.
	 */
	private boolean isParent;
	private boolean isNew;

	public void setEmail(String email)
	{
		this.email = email;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setPpToken(String ppToken)
	{
		this.ppToken = ppToken;
	}

	public void setBezeqCustomerId(String bezeqCustomerId)
	{
		this.bezeqCustomerId = bezeqCustomerId;
	}

	public void setBezeqIdNumber(String bezeqIdNumber)
	{
		this.bezeqIdNumber = bezeqIdNumber;
	}

	public boolean isParent()
	{
		return isParent;
	}

	public void setParent(boolean isParent)
	{
		this.isParent = isParent;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}
}
