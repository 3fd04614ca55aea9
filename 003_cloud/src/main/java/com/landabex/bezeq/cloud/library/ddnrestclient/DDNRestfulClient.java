/*
 * Calls the same object-store command endpoints through Unirest's static, process-wide client
 * instead of an instance client. Because of this, bypassProxy, setProxy and disconnect change the
 * HTTP setup for every Unirest user in the JVM, not only for this object. Each operation returns a
 * Single whose lambda builds the URL from host, port and the SSL flag at subscription time and
 * then issues an asynchronous request. The Unirest callback completes the Single with the response
 * or fails it with the exception. Proxy settings therefore have to be applied before the requests
 * that should use them are subscribed.
 */
package com.landabex.bezeq.cloud.library.ddnrestclient;

import com.google.common.collect.Maps;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.landabex.bezeq.cloud.base.BaseLibrary;

import io.vertx.rxjava.core.buffer.Buffer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.http.HttpHost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

import rx.Single;

public class DDNRestfulClient extends BaseLibrary
{
    /**
     * getServerUrl puts the scheme in front of these values, so host must be a bare host name with
     * no scheme of its own.
     */
    private String host;
    private int port;
    private boolean isSSL = false;

    public DDNRestfulClient(int port, String host) {
        this.host = host;
        this.port = port;
    }

    /**
     * Clears the global Unirest proxy, so the asynchronous client that every request here uses is
     * rebuilt without one, and replaces the global Unirest HTTP client with one that has no proxy set.
     * SingleClientConnManager manages a single connection, so concurrent requests through it share
     * that one connection.
     */
    public void bypassProxy() {
        Unirest.setProxy(null);
        // getServerUrl always writes an explicit port, so these default ports of 80 and 443 apply
        // only to URLs that omit one.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        schemeRegistry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));

        ClientConnectionManager cm = new SingleClientConnManager(schemeRegistry);
        DefaultHttpClient httpclient = new DefaultHttpClient(cm);
        Unirest.setHttpClient(httpclient);
    }

    /**
     * Global like bypassProxy: every later Unirest request in the JVM goes through this proxy, not
     * only the requests made by this instance.
     */
    public void setProxy(String host, int port) {
        Unirest.setProxy(new HttpHost(host, port));
    }

    /**
     * Read each time a URL is built, so it affects any Single subscribed after this call, even one
     * created before it.
     */
    public void setSSL(boolean isSSL) {
        this.isSSL = isSSL;
    }

    /**
     * Shuts down Unirest's shared clients for the whole JVM. An IOException goes to the inherited
     * exception helper and is not rethrown, so the caller gets no failure signal.
     */
    public void disconnect() {
        try {
            Unirest.shutdown();
        }
        catch (IOException e) {
            exception("disconnect::IOException:", e);
        }
    }

    private String getServerUrl(String uri) {
        String url = this.host + ":" + this.port;

        if (isSSL)
            return "https://" + url + uri;
        else
            return "http://" + url + uri;
    }

    /**
     * Reads the body as a binary InputStream, while the other methods here read it as a String.
     * completed receives any HTTP response, error statuses included, so only request failures
     * reach onError.
     */
    public Single<HttpResponse<InputStream>> getObject(String oid) {
        return Single.create(subscriber -> {
            // URL and headers are built inside the lambda, so each subscription sends a new
            // request using the SSL flag current at that moment.
            String url = getServerUrl("/cmd/get");
            Map<String,String> headers = Maps.newHashMap();
            headers.put("content-type", "application/octet-stream");
            headers.put("x-ddn-oid", oid);

            Unirest.get(url)
                    .headers(headers)
                    .asBinaryAsync(new Callback<InputStream>() {
                        @Override
                        public void failed(UnirestException e) {
                            subscriber.onError(e);
                        }

                        @Override
                        public void completed(HttpResponse<InputStream> response) {
                            subscriber.onSuccess(response);
                        }

                        @Override
                        public void cancelled() {
                        }
                    });
        });
    }

    /**
     * POSTs the raw bytes to /cmd/put with the policy header and returns the response with its
     * body read as text and its status unchecked.
     */
    public Single<HttpResponse<String>> createObject(String policy, byte[] data) {
        return Single.create(subscriber -> {
            String url = getServerUrl("/cmd/put");
            Map<String,String> headers = Maps.newHashMap();
            headers.put("content-type", "application/octet-stream");
            headers.put("x-ddn-policy", policy);

            Unirest.post(url)
                    .headers(headers)
                    .body(data)
                    .asStringAsync(new Callback<String>() {
                        @Override
                        public void failed(UnirestException e) {
                            subscriber.onError(e);
                        }

                        @Override
                        public void completed(HttpResponse<String> response) {
                            subscriber.onSuccess(response);
                        }

                        @Override
                        public void cancelled() {
                        }
                    });
        });
    }

    public Single<HttpResponse<String>> createObject(String policy, Buffer data) {
        return Single.create(subscriber -> {
            String url = getServerUrl("/cmd/put");
            Map<String,String> headers = Maps.newHashMap();
            headers.put("content-type", "application/octet-stream");
            headers.put("x-ddn-policy", policy);

            // Copies the Buffer into a byte array of exactly its length, one byte at a time, at
            // subscription time. A 3-byte buffer yields a 3-element array, and an empty buffer
            // sends an empty body.
            byte[] arr = new byte[data.length()];
            for (int i = 0; i < data.length(); i++)
                arr[i] =  data.getByte(i);

            Unirest.post(url)
                    .headers(headers)
                    .body(arr)
                    .asStringAsync(new Callback<String>() {
                        @Override
                        public void failed(UnirestException e) {
                            subscriber.onError(e);
                        }

                        @Override
                        public void completed(HttpResponse<String> response) {
                            subscriber.onSuccess(response);
                        }

                        @Override
                        public void cancelled() {
                        }
                    });
        });
    }

    public boolean updateObject(String oid, String policy, byte[] data) {
        throw new NotImplementedException("This method is currently not implemented.");
    }

    public Single<HttpResponse<String>> deleteObject(String oid) {
        return Single.create(subscriber -> {
            String url = getServerUrl("/cmd/delete");
            Map<String, String> headers = Maps.newHashMap();
            headers.put("accept", "*/*");
            headers.put("content-type", "application/octet-stream");
            headers.put("x-ddn-oid", oid);

            System.out.println("deleteObject: url = " + url + ", oid = " + oid);
            Unirest.post(url)
                    .headers(headers)
                    .asStringAsync(new Callback<String>() {
                        @Override
                        public void failed(UnirestException e) {
                            subscriber.onError(e);
                        }

                        @Override
                        public void completed(HttpResponse<String> response) {
                            subscriber.onSuccess(response);
                        }

                        @Override
                        public void cancelled() {
                        }
                    });
        });
    }

    /**
     * Existence is not decided here; the caller reads it from the returned status or body.
     */
    public Single<HttpResponse<String>> isObjectExist(String oid) {
        return Single.create(subscriber -> {
            String url = getServerUrl("/cmd/exists");
            Map<String,String> headers = Maps.newHashMap();
            headers.put("content-type", "application/octet-stream");
            headers.put("x-ddn-oid", oid);

            Unirest.get(url)
                    .headers(headers)
                    .asStringAsync(new Callback<String>() {
                        @Override
                        public void failed(UnirestException e) {
                            subscriber.onError(e);
                        }

                        @Override
                        public void completed(HttpResponse<String> response) {
                            subscriber.onSuccess(response);
                        }

                        @Override
                        public void cancelled() {
                        }
                    });
        });
    }
}
