/*
 * Reply envelope that starts with a random UUID id, the current epoch-millisecond time, status
 * 200, message "OK", empty exception text, empty data and client source "UNKNOWN". It can be
 * filled from a web client result, a JSON map, an event bus reply or explicit status values, and
 * applyRequest ties it to the request it answers.
 */
package com.landabex.bezeq.cloud.library.commons.protocol;

import com.landabex.bezeq.cloud.base.protocol.BaseMessage;
import com.landabex.bezeq.cloud.base.protocol.EventBusResponse;
import com.landabex.bezeq.cloud.entities.Entity;
import com.landabex.bezeq.cloud.entities.PrintableJsonObject;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectResponse;

import io.vertx.core.AsyncResult;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.HttpResponse;

import java.time.Instant;
import java.util.UUID;

public class RestAPIResponse extends BaseMessage {

    private String id = UUID.randomUUID().toString();
    private String message = "OK";
    private int status = 200;
    private String exception = "";
    private long createdAt = Instant.now().toEpochMilli();
    private JsonObject data = new JsonObject();

    private String clientSource = "UNKNOWN";

    public RestAPIResponse() {
        super();
    }

    /**
     * Only a succeeded call whose body has status 200 builds a response; any other status throws a
     * RuntimeException with the body's message, and a failed call throws one wrapping its cause.
     * E.g. body {"status":404,"message":"not found"} throws RuntimeException("not found"). The
     * body must contain status, which is unboxed.
     */
    public RestAPIResponse(final AsyncResult<HttpResponse<JsonObject>> result) {
        super();
        if (result.succeeded()) {
            final JsonObject response = result.result().body();
            final int status = response.getInteger("status");
            final String message = response.getString("message");
            if (status == 200) {
                id = response.getString("id", UUID.randomUUID().toString());
                this.data = response.getJsonObject("data", new JsonObject());
				this.message = message;
				createdAt = response.getLong("createdAt", Instant.now().toEpochMilli());
				this.status = status;
				// An absent exception entry leaves null here, not the empty default; clientSource
				// keeps "UNKNOWN".
				exception = response.getString("exception");
            } else {
				throw new RuntimeException(message);
			}
        } else {
			throw new RuntimeException(result.cause());
        }
    }

    /**
     * Same field mapping as above but with no status check, so error replies are kept rather than
     * thrown.
     */
    public RestAPIResponse(final JsonObject response) {
        super();
        this.id = response.getString("id", UUID.randomUUID().toString());
        this.data = response.getJsonObject("data", new JsonObject());
        this.message = response.getString("message");
        this.createdAt = response.getLong("createdAt", Instant.now().toEpochMilli());
        this.status = response.getInteger("status");
        this.exception = response.getString("exception");
    }

    /**
     * A message containing "Broken pipe" turns the status into 444 whatever errorCode is given.
     */
    public RestAPIResponse(final int errorCode, final String msg) {
        super();
        this.status = errorCode;
        if (msg.indexOf("Broken pipe") > -1) {
            this.status = 444;
        }
        this.message = msg;
    }

    public RestAPIResponse(final int errorCode, final String msg, final String exception) {
        super();
        this.status = errorCode;
        this.message = msg;
        this.exception = exception;
    }

    public RestAPIResponse(final int errorCode, final String msg, final Throwable exception) {
        super();
        this.status = errorCode;
        this.message = msg;
        this.exception = exception == null? "": exception.getMessage();
    }

    /**
     * Copies id and clientSource so the reply matches its request; status, data and createdAt stay
     * as they are.
     */
    public void applyRequest(final RestAPIRequest request) {
        this.id = request.getId();
        this.clientSource = request.getClientSource();
    }

    /**
     * Takes data, exception, message and status from the event bus reply; id, createdAt and
     * clientSource are kept.
     */
    public void copy(final EventBusResponse eventBusResponse) {
        setData(eventBusResponse.getData());
        setException(eventBusResponse.getException());
        setMessage(eventBusResponse.getMessage());
        setStatus(eventBusResponse.getStatus());
    }

    public void fail(final int status, final String message, final Throwable e) {
        this.status = status;
        this.message = message;
        this.exception = e == null? "": e.getMessage();
    }

    /**
     * Unlike the three-argument form, clears any earlier exception text to empty.
     */
    public void fail(final int status, final String message) {
        this.status = status;
        this.message = message;
        this.exception = "";
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String msg) {
        this.message = msg;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(final int status) {
        this.status = status;
    }

    /**
     * Overloads are chosen at compile time: PrintableJsonObject, Entity and ObjectResponse values
     * are stored as their toJsonObj form, while a value whose static type is Object is stored
     * unchanged even if it is an Entity at runtime.
     */
    public void addItem(final String key, final PrintableJsonObject value) {
        getData().put(key, value.toJsonObj());
    }

    public void addItem(final String key, final Object value) {
        getData().put(key, value);
    }

    public void addItem(final String key, final Entity value) {
        getData().put(key, value.toJsonObj());
    }

    public void addItem(final String key, final ObjectResponse<?> value) {
        getData().put(key, value.toJsonObj());
    }

    public JsonObject getData() {
        return data;
    }

    public void setData(JsonObject data) {
        this.data = data;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setClientSource(String clientSource) {
        this.clientSource = clientSource;
    }

    public String getClientSource() {
        return clientSource;
    }
}
