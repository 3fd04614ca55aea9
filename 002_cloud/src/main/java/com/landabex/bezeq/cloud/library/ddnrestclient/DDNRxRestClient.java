package com.landabex.bezeq.cloud.library.ddnrestclient;

import com.google.common.base.Charsets;
import com.landabex.bezeq.cloud.base.BaseLibrary;

import io.vertx.ext.web.client.WebClientOptions;
import io.vertx.rxjava.core.Vertx;
import io.vertx.rxjava.core.buffer.Buffer;
import io.vertx.rxjava.ext.web.client.HttpResponse;
import io.vertx.rxjava.ext.web.client.WebClient;

import org.apache.commons.lang3.NotImplementedException;

import rx.Observable;
import rx.Single;

public class DDNRxRestClient extends BaseLibrary {

    private WebClient client;
    private String host;
    private int port;

    /**
     * Sets a fixed user agent and turns on activity logging for every request this client sends.
     */
    public DDNRxRestClient(Vertx vertx, int port, String host) {
        WebClientOptions options = new WebClientOptions()
                .setUserAgent("BezeqCloud/1.0.0")
                .setLogActivity(true);

        this.client = WebClient.create(vertx, options);
        this.host = host;
        this.port = port;
    }

    /**
     * The caller's options object is changed in place: its user agent and activity logging are
     * overwritten before the client is built.
     */
    public DDNRxRestClient(Vertx vertx, int port, String host, WebClientOptions options) {
        options.setUserAgent("BezeqCloud/1.0.0")
                .setLogActivity(true);

        this.client = WebClient.create(vertx, options);
        this.host = host;
        this.port = port;
    }

    /**
     * Returns the raw response without checking the status code, so callers must check it. The
     * request is sent only when the Single is subscribed.
     */
    public Single<HttpResponse<Buffer>> getObject(String oid) {
        Single<HttpResponse<Buffer>> single = this.client.get(this.port, this.host, "/cmd/get")
                .putHeader("content-type", "application/octet-stream")
                .putHeader("x-ddn-oid", oid)
                .rxSend();
        return single;
    }

    public Single<byte[]> getObjectAsBytes(String oid) {
        // Each subscription sends its own request. A status other than 200 fails the Single with
        // the status message. Transport errors are passed on unchanged.
        return Single.create(subscriber -> {
            this.client.get(this.port, this.host, "/cmd/get")
                    .putHeader("content-type", "application/octet-stream")
                    .putHeader("x-ddn-oid", oid)
                    .rxSend()
                    .subscribe(response -> {
                        if (response.statusCode() == 200) {
                            String body = response.bodyAsString();
                            byte[] bytes = body.getBytes(Charsets.UTF_8);
                            subscriber.onSuccess(bytes);
                        } else {
                            subscriber.onError(new Exception(response.statusMessage()));
                        }
                    }, err -> subscriber.onError(err));
        });
    }

    public Single<HttpResponse<Buffer>> createObject(String policy, Buffer data) {
        // The Buffer is sent as a one-element stream. Content-length is set by hand because a
        // stream's size is not known to the client up front.
        Observable<Buffer> just = Observable.just(data);
        Single<HttpResponse<Buffer>> single = this.client.post(this.port, this.host, "/cmd/put")
                .timeout(600000)
                .putHeader("content-type", "application/octet-stream")
                .putHeader("content-length", data.length() + "")
                .putHeader("x-ddn-policy", policy)
                .rxSendStream(just);
        return single;
    }

    public Single<HttpResponse<Buffer>> createObject(String policy, byte[] data) {

        // Buffer.buffer(n) only reserves capacity. The length stays 0 until bytes are appended, so
        // the content-length below is taken after the copy.
        Buffer buffer = Buffer.buffer(data.length);
        for(int i=0; i<data.length; i++) {buffer.appendByte(data[i]);}
        Observable<Buffer> just = Observable.just(buffer);
        Single<HttpResponse<Buffer>> single = this.client.post(this.port, this.host, "/cmd/put")
                .timeout(1800000)
                .putHeader("content-type", "application/octet-stream")
                .putHeader("content-length", buffer.length() + "")
                .putHeader("x-ddn-policy", policy)
                .rxSendBuffer(buffer);
        return single;
    }

    /**
     * Always throws; it never returns a value.
     */
    public boolean updateObject(String oid, String policy, byte[] data) {
        throw new NotImplementedException("This method is currently not implemented.");
    }

    public Single<HttpResponse<Buffer>> deleteObject(String oid) {
        // Delete is sent as a POST, not a DELETE.
        Single<HttpResponse<Buffer>> single = this.client.post(this.port, this.host, "/cmd/delete")
                .putHeader("content-type", "application/octet-stream")
                .putHeader("x-ddn-oid", oid)
                .rxSend();
        return single;
    }

    /**
     * Returns the raw response; the caller reads existence from its status or body.
     */
    public Single<HttpResponse<Buffer>> isObjectExist(String oid) {
        Single<HttpResponse<Buffer>> single = this.client.get(this.port, this.host, "/cmd/exists")
                .putHeader("content-type", "application/octet-stream")
                .putHeader("x-ddn-oid", oid)
                .rxSend();
        return single;
    }

}
