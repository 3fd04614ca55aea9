/*
 * Abstract verticle on the RxJava base that writes RestAPIResponse objects to HTTP responses and
 * forwards outgoing HTTP calls to the inherited webClient helper. It mixes core and RxJava Vert.x
 * types: the response writer takes a core HttpServerResponse or an RxJava RoutingContext, and file
 * downloads arrive as RxJava Buffers. The http* methods add nothing of their own, so the webClient
 * field must be set before any of them is called.
 */
package com.landabex.bezeq.cloud.library.commons.components.impl;

import com.landabex.bezeq.cloud.library.commons.components.BaseRxVerticle;
import com.landabex.bezeq.cloud.library.commons.protocol.RestAPIResponse;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava.core.buffer.Buffer;
import io.vertx.rxjava.ext.web.RoutingContext;
import io.vertx.rxjava.ext.web.client.HttpResponse;

import java.util.Map;

/**
 *
 * @Description Base Verticle class that support base functionality such as;
 * Logging, DB Configuration, Eventbus, Calls to run externals services such as
 * email etc.
 *
 */
public abstract class RestAPIRxVerticle extends BaseRxVerticle {


    /**
     * end() completes the response, so each response can be written only once; Vert.x rejects a
     * second write to the same response.
     */
    protected void sendHttpResponse(RestAPIResponse msg, HttpServerResponse response) {
        debug("sendHttpResponse: returned response json = \n", msg);
        response.end(msg.toJson());
    }
    protected void sendHttpResponse(RestAPIResponse msg, RoutingContext ctx) {
        debug("sendHttpResponse: returned response json = \n", msg);
        ctx.response().end(msg.toJson());
    }

    /**
     * Results reach the callback asynchronously; JSON decoding and error handling are whatever
     * webClient does.
     */
    protected void httpGet(String url, Map<String, String> headers, Handler<AsyncResult<HttpResponse<JsonObject>>> callback){
        webClient.httpGet(url, headers, callback);
    }

    protected <T> void httpPost(String uri, Map<String, String> headers, JsonObject data, Handler<AsyncResult<HttpResponse<JsonObject>>> callback){
        webClient.httpPost(uri, headers, data, callback);
    }

    protected <T> void httpPut(String uri, Map<String, String> headers, JsonObject data, Handler<AsyncResult<HttpResponse<JsonObject>>> callback){
        webClient.httpPut(uri, headers, data, callback);
    }

    protected <T> void httpDelete(String uri, Map<String, String> headers, Handler<AsyncResult<HttpResponse<JsonObject>>> callback){
        webClient.httpDelete(uri, headers, callback);
    }

    protected void httpGetFile(String url, Map<String, String> headers, Handler<AsyncResult<HttpResponse<Buffer>>> callback){
        webClient.httpGetFile(url, headers, callback);
    }

    protected <T> void httpPostFile(String uri, Map<String, String> headers, String fileName, Handler<AsyncResult<HttpResponse<JsonObject>>> callback){
        webClient.httpPostFile(uri, headers, fileName, callback);
    }
}
