/*
 * Holds the outcome of handling an event-bus request: a status code, a message, an exception text
 * or list of texts, a JSON data payload, and the routing fields copied from the request. A new
 * instance means success, with status 200, message "OK", empty exception text, empty exceptions
 * array and empty data. Error constructors and the fail overloads overwrite the status together
 * with the message or exception fields. List-like data is wrapped in an object under the key
 * "array". Serialization uses a pretty-printing toJson override.
 */
package com.landabex.bezeq.cloud.base.protocol;

import com.arangodb.entity.ErrorEntity;
import com.google.common.collect.Lists;
import com.landabex.bezeq.arangodb.driver.ArangoDBErrorCodes;
import com.landabex.bezeq.cloud.entities.Entity;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Collection;
import java.util.List;

public class EventBusResponse extends BaseMessage {
    private String message = "OK";
    private String address;
    private int status = 200;
    private String exception = "";
    private JsonArray exceptions = new JsonArray();
    private JsonObject data = new JsonObject();
    private String userKey;
    private String cloudKey;
    private String storageKey;
    private String userRole;

    public EventBusResponse() {
        this.data = new JsonObject();
    }

    /**
     * getInteger is unboxed into an int, so a missing "status" throws NullPointerException. Any
     * other missing key sets its field to null, replacing the default.
     */
    public EventBusResponse(JsonObject json) {
    	this.data = json.getJsonObject("data");
        this.address = json.getString("address");
        this.userKey = json.getString("userKey");
        this.cloudKey = json.getString("cloudKey");
        this.storageKey = json.getString("storageKey");
        this.userRole = json.getString("userRole");
        this.status = json.getInteger("status");
        this.exception = json.getString("exception");
        this.message = json.getString("message");
        this.exceptions = json.getJsonArray("exceptions");
    }

    public EventBusResponse(int errorCode, String msg) {
        this.status = errorCode;
        // Any message containing "Broken pipe" overrides the given code. For example, (500, "write
        // failed: Broken pipe") gives status 444. A null msg throws at indexOf.
        if (msg.indexOf("Broken pipe") > -1)
        	this.status = 444;
        this.message = msg;
    }

    public EventBusResponse(int errorCode, String msg, String exception) {
        this.status = errorCode;
        this.message = msg;
        this.exception = exception;
    }

    public EventBusResponse(int errorCode, String msg, Throwable exception) {
        this.status = errorCode;
        this.message = msg;
        // A null throwable leaves the exception text empty instead of null.
        this.exception = exception==null?"":exception.getMessage();
    }

    /**
     * Only status and exception text change; the message stays "OK" unless set elsewhere.
     */
    public void fail(int errorCode, String reason) {
        this.status = errorCode;
        this.exception = reason;
    }
    
    public void fail(int errorCode, List<String> exceptions) {
        this.status = errorCode;
        // Replaces the whole exceptions array; the single exception text is left as it was.
        this.exceptions = new JsonArray(exceptions);
    }

    /**
     * Each error entity becomes its message, in iteration order. The ArangoDB "id already exists"
     * code is reported with fixed wording instead. The list is then passed to the List overload.
     */
    public void fail(int errorCode, Collection<ErrorEntity> exceptions) {
    	List<String> excep = Lists.newArrayList();
        exceptions.forEach(ee -> {
        	String msg = ee.getErrorMessage();
        	// 1210: unique constraint violated
        	if (ee.getErrorNum() == ArangoDBErrorCodes.ERROR_ARANGO_ID_IS_ALREADY_EXIST)
        		msg = "Document is already exist";
        	excep.add(msg);
        });
        fail(errorCode, excep);
    }
    
    public void fail(int errorCode, String reason, Throwable e) {
        this.status = errorCode;
        this.message = reason;
        // e must be non-null, unlike the Throwable constructor, which tolerates null.
        this.exception = e.getMessage();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String msg) {
        this.message = msg;
    }
    
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public JsonObject getData() {
        return data;
    }

    public void setData(Entity data) {
        this.data = data.toJsonObj();
    }

    public void setData(JsonObject data) {
        this.data = data;
    }

    public void addItem(String name, Object value) {
        data.put(name, value);
    }
    
    public void addItem(String name, Entity value) {
        data.put(name, value.toJsonObj());
    }

    public void setData(JsonArray data) {
        // Callers read the array back with getData().getJsonArray("array").
        this.data = new JsonObject().put("array", data);
    }

    public void setData(List<?> data) {
        this.data = new JsonObject().put("array", data);
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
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

	public JsonArray getExceptions() {
		return exceptions;
	}

	public void setExceptions(JsonArray exceptions) {
		this.exceptions = exceptions;
	}

	@Override
    public  String toJson() {
        // Encodes with Vert.x Json pretty-printing instead of BaseMessage's JsonUtil. Because
        // toString delegates here, logging a response prints multi-line JSON.
        String json = Json.encodePrettily(this);
        return json;
    }

    @Override
    public String toString() {
        return toJson();
    }
}
