/*
 * Represents a user as an ObjectResponse of User, filled either from a JSON object or from a User
 * entity. The JSON constructor applies fallbacks between paired keys and reads the nested
 * cloudOwner, while the User constructor passes the entity's JSON to the superclass and then runs
 * copy, which reads the getters directly. Both paths set the same string fields; only the JSON
 * path sets cloudOwner.
 */
package com.landabex.bezeq.cloud.library.dataapi.representations.user;

import com.landabex.bezeq.cloud.entities.dataapi.ObjectResponse;
import com.landabex.bezeq.cloud.entities.dataapi.info.UserInfo;
import com.landabex.bezeq.cloud.entities.user.User;

import io.vertx.core.json.JsonObject;

public class UserResponse extends ObjectResponse<User>
{

	private String name;
	private String email;
	private String type;
	private UserInfo cloudOwner;
	private String cloudKey;
	private String storageKey;
	private String jwtToken;
	private String state;
	private String picture;
	private String phone;
	private String role;

	public UserResponse()
	{
	}

	public UserResponse(JsonObject json)
	{
		super(json);
		// Name falls back to email when "name" is absent, e.g. {"email":"a@x"} gives name "a@x";
		// the email lookup runs even when a name exists.
		this.name = json.getString("name", json.getString("email"));
		this.email = json.getString("email");
		this.type = json.getString("type");
		// cloudOwner stays null unless a nested "cloudOwner" object is present.
		JsonObject jsonObject = json.getJsonObject("cloudOwner");
		if(jsonObject != null)
		{
			this.cloudOwner = new UserInfo(jsonObject);
		}
		// The customer-id key wins over "cloudKey", and the id-number key wins over "storageKey";
		// the plain keys are used only when the former are absent.
		this.cloudKey = json.getString("bezeqCustomerId", json.getString("cloudKey"));
		this.storageKey = json.getString("bezeqIdNumber", json.getString("storageKey"));
		this.jwtToken = json.getString("jwtToken");
		this.state = json.getString("state");
		this.picture = json.getString("picture");
		this.phone = json.getString("phone");
		this.role = json.getString("role");
	}

	/**
	 * Reads the user twice: once through toJsonObj for the superclass, then through copy for this
	 * class's fields.
	 */
	public UserResponse(User user)
	{
		super(user.toJsonObj());
		copy(user);
	}

	@Override
	public void copy(User obj)
	{
		super.copy(obj);
		this.name = obj.getName();
		this.email = obj.getEmail();
		this.type = obj.getType();
		this.jwtToken = obj.getJwtToken();
		this.cloudKey = obj.getBezeqCustomerId();
		this.storageKey = obj.getBezeqIdNumber();
		this.state = obj.getState();
		this.picture = obj.getPicture();
		this.phone = obj.getPhone();
		this.role = obj.getRole();
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public UserInfo getCloudOwner()
	{
		return cloudOwner;
	}

	public void setCloudOwner(UserInfo cloudOwner)
	{
		this.cloudOwner = cloudOwner;
	}

	public String getJwtToken()
	{
		return jwtToken;
	}

	public void setJwtToken(String jwtToken)
	{
		this.jwtToken = jwtToken;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public String getPicture()
	{
		return picture;
	}

	public void setPicture(String picture)
	{
		this.picture = picture;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public String getCloudKey()
	{
		return cloudKey;
	}

	public void setCloudKey(String cloudKey)
	{
		this.cloudKey = cloudKey;
	}

	public String getStorageKey()
	{
		return storageKey;
	}

	public void setStorageKey(String storageKey)
	{
		this.storageKey = storageKey;
	}

	public String getRole()
	{
		return role;
	}

	public void setRole(String role)
	{
		this.role = role;
	}
}
