/*
 * Calls the object-store command endpoints through the RxJava-wrapped Vert.x WebClient, whose rx
 * methods return Singles directly and need no callback bridging. Host and port are fixed at
 * construction, and objects are named by the x-ddn-oid header, with the policy sent in
 * x-ddn-policy on creation. Most methods return the request's Single as is, so any HTTP status
 * counts as success. getObjectAsBytes instead unwraps the body and fails on any status but 200,
 * and both createObject overloads add a long timeout and an explicit content-length.
 */
package com.landabex.bezeq.cloud.library.ddnrestclient;

import com.landabex.bezeq.cloud.base.BaseLibrary;

import io.vertx.ext.web.client.WebClientOptions;
import io.vertx.rxjava.core.Vertx;
import io.vertx.rxjava.core.buffer.Buffer;
import io.vertx.rxjava.ext.web.client.HttpResponse;
import io.vertx.rxjava.ext.web.client.WebClient;

import org.apache.commons.lang3.NotImplementedException;

import rx.Observable;
import rx.Single;

public class DDNRxRestClient extends BaseLibrary
{
    private WebClient client;

    private String host;
    private int port;

    public DDNRxRestClient (Vertx vertx, int port, String host) {
        WebClientOptions options = new WebClientOptions()
                .setUserAgent("BezeqCloud/1.0.0")
                .setLogActivity(true);

        this.client = WebClient.create(vertx, options);

        this.host = host;
        this.port = port;
    }

    /**
     * Writes the user agent and logging flag into the caller's own options object, so that object
     * stays changed after construction.
     */
    public DDNRxRestClient (Vertx vertx, int port, String host, WebClientOptions options) {
        options.setUserAgent("BezeqCloud/1.0.0")
                .setLogActivity(true);

        this.client = WebClient.create(vertx, options);

        this.host = host;
        this.port = port;
    }

    /**
     * rxSend returns a Single that sends when subscribed, so each subscription sends another
     * request.
     */
    public Single<HttpResponse<Buffer>> getObject(String oid) {
        Single<HttpResponse<Buffer>> single = this.client
                .get(this.port, this.host, "/cmd/get")
                .putHeader("content-type", "application/octet-stream")
                .putHeader("x-ddn-oid", oid)
                .rxSend();

        return single;
    }

    public Single<byte[]> getObjectAsBytes(String oid) {
        return Single.<byte[]>create(subscriber -> {
                client
                    .get(this.port, this.host, "/cmd/get")
                    .putHeader("content-type", "application/octet-stream")
                    .putHeader("x-ddn-oid", oid)
                    .rxSend()
                    .subscribe(
                        response -> {
                            // Only 200 yields the body bytes; other statuses fail with an
                            // Exception holding the status message, and request errors pass
                            // straight through to the outer subscriber.
                            if (response.statusCode() == 200) {
                                Buffer body = response.body();
                                byte[] bytes = body.getBytes();

                                subscriber.onSuccess(bytes);
                            } else {
                                subscriber.onError(new Exception(response.statusMessage()));
                            }
                        },
                        error -> {
                            subscriber.onError(error);
                        });
        });
    }

    public Single<HttpResponse<Buffer>> createObject(String policy, Buffer data) {
        Observable.just(data);

        // The timeout of 10 * 60 * 1000 ms is ten minutes. content-length is set explicitly from
        // the buffer's length, for example "1024" for a 1024-byte buffer.
        Single<HttpResponse<Buffer>> single = this.client
                .post(this.port, this.host, "/cmd/put")
                .timeout(10 * 60 * 1000)
                .putHeader("content-type", "application/octet-stream")
                .putHeader("content-length", data.length()+"")
                .putHeader("x-ddn-policy", policy)
                .rxSendBuffer(data);

        return single;
    }

    public Single<HttpResponse<Buffer>> createObject(String policy, byte[] data) {
        // Copies the array byte by byte into a Buffer presized to its length, so content-length
        // equals data.length; a null array fails here before any Single is made.
        Buffer byteBuf = Buffer.buffer(data.length);

        for (int i = 0; i < data.length; i ++)
            byteBuf.appendByte(data[i]);

        Observable.just(byteBuf);

        // Allows 30 minutes (1,800,000 ms), three times the limit of the Buffer overload.
        Single<HttpResponse<Buffer>> single = this.client
                .post(this.port, this.host, "/cmd/put")
                .timeout(30 * 60 * 1000)
                .putHeader("content-type", "application/octet-stream")
                .putHeader("content-length", byteBuf.length()+"")
                .putHeader("x-ddn-policy", policy)
                .rxSendBuffer(byteBuf);

        return single;
    }

    public boolean updateObject(String oid, String policy, byte[] data) {
        throw new NotImplementedException("This method is currently not implemented.");
    }

    public Single<HttpResponse<Buffer>> deleteObject(String oid) {
        // Delete is sent as a POST, and the raw response is returned for the caller to check its
        // status.
        Single<HttpResponse<Buffer>> single = this.client
                .post(this.port, this.host, "/cmd/delete")
                .putHeader("content-type", "application/octet-stream")
                .putHeader("x-ddn-oid", oid)
                .rxSend();

        return single;
    }

    /**
     * The raw /cmd/exists response is returned; existence is judged by the caller.
     */
    public Single<HttpResponse<Buffer>> isObjectExist(String oid) {
        Single<HttpResponse<Buffer>> single = this.client
                .get(this.port, this.host, "/cmd/exists")
                .putHeader("content-type", "application/octet-stream")
                .putHeader("x-ddn-oid", oid)
                .rxSend();

        return single;
    }
}
