package com.landabex.bezeq.cloud.library.commons.components;

import io.vertx.core.json.JsonObject;

/**
 *
 * @Description Base Execution Callback interface that contains two methods: onSuccess and onFailure. 
 * onSuccess method accepts JSONObject result.
 * onFailure method accepts Throwable exception.
 */
public interface IExecutionCallback {
    /**
     * onSuccess gets the result JSON; onFailure gets the cause instead.
     */
    public void onSuccess(JsonObject result);
    public void onFailure(Throwable exception);
}
