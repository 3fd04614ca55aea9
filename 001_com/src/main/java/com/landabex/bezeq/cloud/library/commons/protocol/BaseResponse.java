/*
 * Status reply object that starts as 200 "OK" with empty exception text and an empty data object;
 * constructors set status and message directly or copy them from a JSON map, and toJson and
 * toString both render it as pretty-printed JSON through Vert.x Json.
 */
package com.landabex.bezeq.cloud.library.commons.protocol;

import com.landabex.bezeq.cloud.base.protocol.BaseMessage;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

public class BaseResponse extends BaseMessage {

    private String message = "OK";
    private int status = 200;
    private String exception = "";
    private JsonObject data = new JsonObject();

    public BaseResponse() {
        super();
    }

    /**
     * Any message containing "Broken pipe" forces status 444 whatever errorCode is given, e.g.
     * (500, "write: Broken pipe") gives 444.
     */
    public BaseResponse(final int errorCode, final String msg) {
        this.status = errorCode;
        if (msg.indexOf("Broken pipe") > -1) {
            this.status = 444;
        }
        this.message = msg;
    }

    /**
     * Missing data becomes an empty object, while missing message or exception become null; status
     * is unboxed, so the map must contain it.
     */
    public BaseResponse(final JsonObject response) {
        super();
        this.data = response.getJsonObject("data", new JsonObject());
        this.message = response.getString("message");
        this.status = response.getInteger("status");
        this.exception = response.getString("exception");
    }

    public BaseResponse(final int errorCode, final String msg, final String exception) {
        super();
        this.status = errorCode;
        this.message = msg;
        this.exception = exception;
    }

    public BaseResponse(final int errorCode, final String msg, final Throwable exception) {
        super();
        this.status = errorCode;
        this.message = msg;
        this.exception = exception == null? "": exception.getMessage();
    }

    /**
     * Replaces status, message and exception text but leaves data as it is.
     */
    public void fail(final int status, final String message, final Throwable e) {
        this.status = status;
        this.message = message;
        this.exception = e == null? "": e.getMessage();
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
     * Writes into the current data object, replacing any value already under that key.
     */
    public void addItem(final String key, final Object value) {
        getData().put(key, value);
    }

    public JsonObject getData() {
        return data;
    }

    public void setData(final JsonObject data) {
        this.data = data;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    @Override
    public String toJson() {
        return Json.encodePrettily(this);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
