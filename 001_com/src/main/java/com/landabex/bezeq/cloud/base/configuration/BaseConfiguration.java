/*
 * Abstract configuration base whose constructor fills in defaults through the subclass, and whose
 * toJson, toJsonObj and toString all serialize the object through JsonUtil.
 */
package com.landabex.bezeq.cloud.base.configuration;

import com.landabex.bezeq.cloud.base.utilities.JsonUtil;

import io.vertx.core.json.JsonObject;

public abstract class BaseConfiguration
{
    public abstract String key();
    public abstract void setDefaultConfiguration();

    
	public BaseConfiguration()
	{
		// Runs before subclass field initializers, so any initializer in a subclass overwrites
		// values set here.
		setDefaultConfiguration();
	}	

	public String toJson()
	{
		return JsonUtil.toString(this);
	}
	
	public JsonObject toJsonObj()
	{
		return JsonUtil.toJsonObject(this);
	}
	
	@Override
	public String toString()
	{
		return toJson();
	}
	
}
