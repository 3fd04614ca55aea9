/*
 * Wraps a Vert.x WebClient to call an object store's command endpoints (/cmd/get, /cmd/put,
 * /cmd/delete, /cmd/exists) on one fixed host and port. Objects are named by the x-ddn-oid header,
 * and creation passes a policy in x-ddn-policy. Each operation returns an RxJava Single built with
 * Single.create, so no request is sent until subscription and the Vert.x callback completes the
 * Single. Most operations pass the raw response on whatever its status, while getObjectAsBytes
 * accepts only status 200.
 */
package com.landabex.bezeq.cloud.library.ddnrestclient;

import com.landabex.bezeq.cloud.base.BaseLibrary;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;
import io.vertx.ext.web.client.WebClientOptions;

import org.apache.commons.lang3.NotImplementedException;

import rx.Single;
import rx.schedulers.Schedulers;

public class DDNRestClient extends BaseLibrary
{
    /**
     * Created once per instance and used by every request method, so the user agent and logging
     * flag set in the constructor apply to all calls.
     */
    private WebClient client;

    /**
     * Target of every request, fixed at construction; each call passes the port and host
     * separately, with a path such as /cmd/get.
     */
    private String host;
    private int port;

    public DDNRestClient (Vertx vertx, int port, String host) {
        WebClientOptions options = new WebClientOptions()
                .setUserAgent("BezeqCloud/1.0.0")
                .setLogActivity(true);

        this.client = WebClient.create(vertx, options);

        this.host = host;
        this.port = port;
    }

    /**
     * Unlike the other constructor, this writes the user agent and logging flag into the caller's
     * own options object, so that object stays changed after the call and any values it had for
     * these two settings are overwritten.
     */
    public DDNRestClient (Vertx vertx, int port, String host, WebClientOptions options) {
        options.setUserAgent("BezeqCloud/1.0.0")
                .setLogActivity(true);

        this.client = WebClient.create(vertx, options);

        this.host = host;
        this.port = port;
    }

    /**
     * Each subscription sends a fresh request, and the response reaches onSuccess for any HTTP
     * status, so a 404 still succeeds; only a failure to complete the exchange reaches onError.
     */
    public Single<HttpResponse<Buffer>> getObject(String oid) {
        // Because the call is chained into observeOn, Java infers Object for Single.create; the
        // map cast restores the response type, and observeOn delivers downstream callbacks on
        // RxJava's io scheduler instead of the Vert.x thread.
        return Single.create(subscriber -> {
            client
                    .get(this.port, this.host, "/cmd/get")
                    .putHeader("content-type", "application/octet-stream")
                    .putHeader("x-ddn-oid", oid)
                    .send(http -> {
                        if (http.succeeded()) {
                            subscriber.onSuccess(http.result());
                        }
                        else {
                            subscriber.onError(http.cause());
                        }
                    });
        }).observeOn(Schedulers.io()).map(obj -> (HttpResponse<Buffer>) obj);
    }

    /**
     * Only status 200 yields the body bytes; any other status fails with an Exception holding the
     * server's status message. subscribeOn moves the request dispatch onto the io scheduler, but
     * the result is emitted from the thread that runs the Vert.x callback.
     */
    public Single<byte[]> getObjectAsBytes(String oid) {
        return Single.<byte[]>create(subscriber -> {
            client
                    .get(this.port, this.host, "/cmd/get")
                    .putHeader("content-type", "application/octet-stream")
                    .putHeader("x-ddn-oid", oid)
                    .send(response -> {
                        if (response.succeeded()) {
                            HttpResponse<Buffer> httpResponse = response.result();

                            if (httpResponse.statusCode() == 200) {
                                Buffer body = httpResponse.body();

                                subscriber.onSuccess(body.getBytes());
                            } else {
                                subscriber.onError(new Exception(httpResponse.statusMessage()));
                            }
                        } else {
                            subscriber.onError(response.cause());
                        }
                    });
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Sends the buffer as the body of a request to /cmd/put with the policy header and passes the
     * raw response on unchecked, as getObject does.
     */
    public Single<HttpResponse<Buffer>> createObject(String policy, Buffer data) {
        return Single.create(subscriber -> {
            this.client
                    .get(this.port, this.host, "/cmd/put")
                    .putHeader("content-type", "application/octet-stream")
                    .putHeader("x-ddn-policy", policy)
                    .sendBuffer(data, http -> {
                        if (http.succeeded()) {
                            subscriber.onSuccess(http.result());
                        }
                        else {
                            subscriber.onError(http.cause());
                        }
                    });
        }).observeOn(Schedulers.io()).map(obj -> (HttpResponse<Buffer>) obj);
    }

    public Single<HttpResponse<Buffer>> createObject(String policy, byte[] data) {
        // Converted once when the method is called, so every subscription of the returned Single
        // resends this same Buffer.
        Buffer byteBuf = Buffer.buffer(data);

        return Single.create(subscriber -> {
            this.client.get(this.port, this.host, "/cmd/put")
                    .putHeader("content-type", "application/octet-stream")
                    .putHeader("x-ddn-policy", policy)
                    .sendBuffer(byteBuf, http -> {
                        if (http.succeeded()) {
                            subscriber.onSuccess(http.result());
                        }
                        else {
                            subscriber.onError(http.cause());
                        }
                    });
        }).observeOn(Schedulers.io()).map(obj -> (HttpResponse<Buffer>) obj);
    }

    public boolean updateObject(String oid, String policy, byte[] data) {
        throw new NotImplementedException("This method is currently not implemented.");
    }

    /**
     * The Single succeeds for any HTTP status, so callers read the status code to tell the outcome
     * of the delete.
     */
    public Single<HttpResponse<Buffer>> deleteObject(String oid) {
        return Single.create(subscriber -> {
            this.client.get(this.port, this.host, "/cmd/delete")
                    .putHeader("content-type", "application/octet-stream")
                    .putHeader("x-ddn-oid", oid)
                    .send(http -> {
                        if (http.succeeded()) {
                            subscriber.onSuccess(http.result());
                        }
                        else {
                            subscriber.onError(http.cause());
                        }
                    });
        }).observeOn(Schedulers.io()).map(obj -> (HttpResponse<Buffer>) obj);
    }

    /**
     * Existence is not decided here; the raw /cmd/exists response is returned and the caller
     * judges it from its status or body.
     */
    public Single<HttpResponse<Buffer>> isObjectExist(String oid) {
        return Single.create(subscriber -> {
            this.client.get(this.port, this.host, "/cmd/exists")
                    .putHeader("content-type", "application/octet-stream")
                    .putHeader("x-ddn-oid", oid)
                    .send(http -> {
                        if (http.succeeded()) {
                            subscriber.onSuccess(http.result());
                        }
                        else {
                            subscriber.onError(http.cause());
                        }
                    });
        }).observeOn(Schedulers.io()).map(obj -> (HttpResponse<Buffer>) obj);
    }
}
