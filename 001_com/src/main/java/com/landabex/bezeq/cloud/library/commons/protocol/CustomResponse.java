/*
 * Holds the outcome of a Vert.x web client call as an AsyncResult<JsonObject>, with the response
 * body as the result. The success and failure flags are stored independently and returned exactly
 * as set, so the four-argument constructor and the setters can make them disagree.
 */
package com.landabex.bezeq.cloud.library.commons.protocol;

import io.vertx.core.AsyncResult;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava.ext.web.client.HttpResponse;

public class CustomResponse implements AsyncResult<JsonObject> {
    private JsonObject data;
    private boolean isSuccess;
    private boolean isFailed;
    private Throwable cause;

    public CustomResponse() {
        super();
    }

    public CustomResponse(final AsyncResult<HttpResponse<JsonObject>> response) {
        super();
        // When the call has no result, data stays null; otherwise data is the decoded body.
        this.data = response.result() == null ? null : response.result().body();
        this.isFailed = response.failed();
        this.isSuccess = response.succeeded();
        this.cause = response.cause();
    }

    public CustomResponse(final JsonObject data, final boolean isSuccess, final boolean isFailed, final Throwable cause) {
        super();
        this.data = data;
        this.isSuccess = isSuccess;
        this.isFailed = isFailed;
        this.cause = cause;
    }

    @Override
    public JsonObject result() {
        return data;
    }

    @Override
    public Throwable cause() {
        return cause;
    }

    @Override
    public boolean succeeded() {
        return isSuccess;
    }

    @Override
    public boolean failed() {
        return isFailed;
    }

    public void setData(final JsonObject data) {
        this.data = data;
    }

    public void setSuccess(final boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public void setFailed(final boolean isFailed) {
        this.isFailed = isFailed;
    }

    public void setCause(final Throwable cause) {
        this.cause = cause;
    }
}
