/*
 * Carries an event-bus request: a creation timestamp, an address, user, cloud and storage keys, a
 * user role and a JSON data payload. It is built either fresh, with the current epoch
 * milliseconds, an empty payload and the role "USER", or from a JsonObject using the same field
 * names. The addItem overloads store values into the payload, turning entities into their JSON
 * form first. response() starts a matching EventBusResponse.
 */
package com.landabex.bezeq.cloud.base.protocol;

import com.landabex.bezeq.cloud.entities.Entity;
import com.landabex.bezeq.cloud.entities.EntityList;

import io.vertx.core.json.JsonObject;

import java.time.Instant;

public class EventBusRequest extends BaseMessage {

    private long timestamp;
    private String address;
    private String userKey;
    private String cloudKey;
    private String storageKey;
    private String userRole;
    private JsonObject data;

    public EventBusRequest() {
        this.timestamp = Instant.now().toEpochMilli();
        this.data = new JsonObject();
        this.userRole = "USER";
    }

    public EventBusRequest(JsonObject json) {
    	// getLong returns a Long that is unboxed here, so a JSON object without "timestamp" throws
    	// NullPointerException.
    	this.timestamp = json.getLong("timestamp");
        this.address = json.getString("address");
        this.userKey = json.getString("userKey");
        this.cloudKey = json.getString("cloudKey");
        this.storageKey = json.getString("storageKey");
        // A missing role falls back to "USER", matching the no-arg constructor.
        this.userRole = json.getString("userRole", "USER");
        // Without a "data" key the payload is null, and addItem then fails until setData supplies
        // an object.
        this.data = json.getJsonObject("data");
    }
    
    public long getTimestamp() {
		return timestamp;
	}
    
    public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

    public JsonObject getData() {
        return data;
    }

    public void setData(JsonObject data) {
        this.data = data;
    }

    public void addItem(String name, JsonObject value) {
        data.put(name, value);
    }
    
    /**
     * Java picks this overload only when the argument's static type is none of the more specific
     * ones, so the instanceof check still converts an Entity passed as Object.
     */
    public void addItem(String name, Object value) {
    	if (value instanceof Entity) {
    		data.put(name, ((Entity)value).toJsonObj());
    	} else {
    		data.put(name, value);
    	}
    }
    
    /**
     * toJsonObj yields a JsonObject, so the call goes to the JsonObject overload.
     */
    public void addItem(String name, EntityList value) {
        addItem(name, value.toJsonObj());
    }
    
    public void addItem(String name, Entity value) {
        data.put(name, value.toJsonObj());
    }
    
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getCloudKey() {
        return cloudKey;
    }

    public void setCloudKey(String cloudKey) {
        this.cloudKey = cloudKey;
    }

    public String getStorageKey() {
        return storageKey;
    }

    public void setStorageKey(String storageKey) {
        this.storageKey = storageKey;
    }

    public String getUserRole() {
		return userRole;
	}

	public void setUserRole(String userRole) {
		this.userRole = userRole;
	}
  
	/**
	 * Address, keys and role are copied; timestamp and data are not, and the response keeps its
	 * defaults of status 200 and message "OK".
	 */
	public EventBusResponse response() {
		EventBusResponse resp = new EventBusResponse();
		resp.setAddress(this.address);
		resp.setUserKey(this.userKey);
		resp.setCloudKey(this.cloudKey);
		resp.setStorageKey(this.storageKey);
		resp.setUserRole(this.userRole);
		return resp;
	}
}
