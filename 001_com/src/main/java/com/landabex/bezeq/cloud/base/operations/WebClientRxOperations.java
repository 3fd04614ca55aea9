package com.landabex.bezeq.cloud.base.operations;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.file.OpenOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava.core.Vertx;
import io.vertx.rxjava.core.buffer.Buffer;
import io.vertx.rxjava.core.streams.ReadStream;
import io.vertx.rxjava.ext.web.client.HttpRequest;
import io.vertx.rxjava.ext.web.client.HttpResponse;
import io.vertx.rxjava.ext.web.client.WebClient;
import io.vertx.rxjava.ext.web.codec.BodyCodec;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import rx.Single;

/**
 * This class provide http basic operations: GET, POST, PUT, DELETE and GET files. <br>
 * <ul>
 * <li>GET operations: {@link #httpGet(String, Map, Handler)} or {@link #rxHttpGet(String, Map)} </li>
 * <li>GET file operations: {@link #httpGetFile(String, Map, Handler)} or {@link #rxHttpGetFile(String, Map)} </li>
 * <li>POST operations: {@link #httpPost(String, Map, JsonObject, Handler)} or {@link #rxHttpPost(String, Map, JsonObject)} </li>
 * <li>POST file operations: {@link #httpPostFile(String, Map, String, Handler)} or {@link #rxHttpPostFile(String, Map, String)} </li>
 * <li>PUT operations: {@link #httpPut(String, Map, JsonObject, Handler)} or {@link #rxHttpPut(String, Map, JsonObject)} </li>
 * <li>DELETE operations: {@link #httpDelete(String, Map, Handler)} or {@link #rxHttpDelete(String, Map)} </li>
 * </ul>
 * @see WebClient
 */
public class WebClientRxOperations {

    /**
     * Every request goes to this one host and port; the url or uri arguments of the methods below
     * are only the request path.
     */
    private WebClient client;
    private String host;
    private int port;
    private Vertx vertx;
    private LoggerOperations logger;

    /**
     * Stores the given collaborators as they are; nothing is opened or checked here.
     */
    public WebClientRxOperations(LoggerOperations logger, Vertx vertx, WebClient client, String host, int port) {
        this.client = client;
        this.host = host;
        this.port = port;
        this.vertx = vertx;
        this.logger = logger;
    }

    /**
     * This method returns the web client. <br>
     * Is used in case developer need to send the request itself.
     * 
     * @return WebClient
     */
    public WebClient getClient() {
        return client;
    }

    /**
     * This method performs a Get new HttpRequest<JsonObject> on the configured host and port
     * 
     * @param url the request URI
     * @param headers Additional headers that will be added to the HTTP request
     * @return the response of the request
     */
    public Single<? extends HttpResponse<JsonObject>> rxHttpGet(String url, Map<String,String>  headers) {
        logger.debug("httpGet: url = ", url);
        // The JSON body codec decodes the response into a JsonObject; a body that is not a JSON
        // object fails the send instead of yielding a response.
        HttpRequest<JsonObject> req = client.get(port, host, url).as(BodyCodec.jsonObject());
        if (headers != null) {
        	// Headers are added, not set, so a key already on the request gets a second value; a
        	// null map sends no extra headers.
        	headers.forEach((key, value) -> req.headers().add(key, value));
        }

        // Nothing goes on the wire until the returned Single is subscribed, and each subscription
        // sends the request again.
        return req.rxSend();
    }
    
    /**
     * This method performs a Get new HttpRequest<Buffer> on the configured host and port
     * 
     * @param url the request URI
     * @param headers Additional headers that will be added to the HTTP request
     * @return the response of the request
     */
    public Single<? extends HttpResponse<Buffer>> rxHttpGetBuffer(String url, Map<String,String>  headers) {
        logger.debug("httpGet: url = ", url);
        // No body codec here, so the raw response bytes come back as a Buffer, for replies that
        // are not JSON objects.
        HttpRequest<Buffer> req = client.get(port, host, url);
        if (headers != null) {
        	headers.forEach((key, value) -> req.headers().add(key, value));
        }
        return req.rxSend();
    }

    /**
     * This method performs a Get new HttpRequest<JsonObject> on the configured host and port
     * 
     * @param url the request URI
     * @param headers Additional headers that will be added to the HTTP request
     * @param callback the http callback. {@see Handler}
     */
    public void httpGet(String url, Map<String,String>  headers,Handler<AsyncResult<HttpResponse<JsonObject>>> callback) {
        logger.debug("httpGet: url = ", url);
        HttpRequest<JsonObject> req = client.get(port, host, url).as(BodyCodec.jsonObject());
        if (headers != null) {
        	headers.forEach((key, value) -> req.headers().add(key, value));
        }
        // Status codes such as 404 or 500 still arrive as a succeeded result; only transport or
        // decoding errors fail it.
        req.send(callback);
    }

    /**
     * This method performs a Post new HttpRequest on the configured host and port
     * 
     * @param uri the request URI
     * @param headers Additional headers that will be added to the HTTP request 
     * @param data the data that will be send via the HTTP request. Its optional param.
     * @return the response of the request
     */
    public <T> Single<HttpResponse<JsonObject>> rxHttpPost(String uri, Map<String,String> headers,JsonObject data) {
        logger.debug("httpPost: uri = " + uri + ", data = " + data);
        // A null body is sent as an empty JSON object, so the request always carries a JSON body,
        // at least {}.
        if (data == null) {
            data = new JsonObject();
        }
        HttpRequest<JsonObject> req = client.post(port, host, uri).as(BodyCodec.jsonObject());
        if (headers != null) {
        	headers.forEach((key, value) -> req.headers().add(key, value));
        }
        // rxSendJsonObject encodes data and sets the content type to application/json.
        return req.rxSendJsonObject(data);
    }
    
    /**
     * This method performs a Post new HttpRequest on the configured host and port
     * 
     * @param uri the request URI
     * @param headers Additional headers that will be added to the HTTP request 
     * @param data the data that will be send via the HTTP request. Its optional param.
     * @return the response of the request
     */
    public <T> Single<HttpResponse<Buffer>> rxHttpPostBuffer(String uri, Map<String,String> headers,JsonObject data) {
        logger.debug("httpPost: uri = " + uri + ", data = " + data);
        if (data == null) {
            data = new JsonObject();
        }
        HttpRequest<Buffer> req = client.post(port, host, uri);
        if (headers != null) {
        	headers.forEach((key, value) -> req.headers().add(key, value));
        }
        return req.rxSendJsonObject(data);
    }

    public <T> void httpPost(String uri, Map<String,String> headers,JsonObject data, Handler<AsyncResult<HttpResponse<JsonObject>>> callback) {
        logger.debug("httpPost: uri = " + uri + ", data = " + data);
        if (data == null) {
            data = new JsonObject();
        }
        HttpRequest<JsonObject> req = client.post(port, host, uri).as(BodyCodec.jsonObject());
        if (headers != null) {
        	headers.forEach((key, value) -> req.headers().add(key, value));
        }
        req.sendJsonObject(data, callback);
    }

    public <T> void httpPost(String uri, boolean isSSL, Map<String,String> headers,JsonObject data, Handler<AsyncResult<HttpResponse<JsonObject>>> callback) {
        logger.debug("httpPost: uri = " + uri + ", data = " + data);
        if (data == null) {
            data = new JsonObject();
        }
        // isSSL overrides the client's TLS setting for this request only; host and port stay the
        // configured ones.
        HttpRequest<JsonObject> req = client.post(port, host, uri).ssl(isSSL).as(BodyCodec.jsonObject());
        if (headers != null) {
        	headers.forEach((key, value) -> req.headers().add(key, value));
        }
        req.sendJsonObject(data, callback);
    }

    /**
     * This method performs a Put new HttpRequest on the configured host and port
     * 
     * @param uri the request URI
     * @param headers Additional headers that will be added to the HTTP request 
     * @param data the data that will be send via the HTTP request. Its optional param.
     * @return the response of the request
     */
    public <T> Single<HttpResponse<JsonObject>> rxHttpPut(String uri, Map<String,String> headers,JsonObject data) {
        logger.debug("httpPut: uri = " + uri + ", data = " + data);
        if (data == null) {
            data = new JsonObject();
        }
        HttpRequest<JsonObject> req = client.put(port, host, uri).as(BodyCodec.jsonObject());
        if (headers != null) {
        	headers.forEach((key, value) -> req.headers().add(key, value));
        }
        return req.rxSendJsonObject(data);
    }
    
    /**
     * This method performs a Put new HttpRequest on the configured host and port
     * 
     * @param uri the request URI
     * @param headers Additional headers that will be added to the HTTP request 
     * @param data the data that will be send via the HTTP request. Its optional param.
     * @return the response of the request
     */
    public <T> Single<HttpResponse<Buffer>> rxHttpPutBuffer(String uri, Map<String,String> headers,JsonObject data) {
        logger.debug("httpPut: uri = " + uri + ", data = " + data);
        if (data == null) {
            data = new JsonObject();
        }
        HttpRequest<Buffer> req = client.put(port, host, uri);
        if (headers != null) {
        	headers.forEach((key, value) -> req.headers().add(key, value));
        }
        return req.rxSendJsonObject(data);
    }

    public <T> void httpPut(String uri, Map<String,String> headers,JsonObject data, Handler<AsyncResult<HttpResponse<JsonObject>>> callback) {
        logger.debug("httpPut: uri = " + uri + ", data = " + data);
        if (data == null) {
            data = new JsonObject();
        }
        HttpRequest<JsonObject> req = client.put(port, host, uri).as(BodyCodec.jsonObject());
        if (headers != null) {
        	headers.forEach((key, value) -> req.headers().add(key, value));
        }
        req.sendJsonObject(data, callback);
    }

	/**
     * This method performs a Delete new HttpRequest on the configured host and port
     * 
     * @param uri the request URI
     * @param headers Additional headers that will be added to the HTTP request
     * @return the response of the request
     */
    public <T> Single<HttpResponse<JsonObject>> rxHttpDelete(String uri, Map<String,String> headers) {
        logger.debug("httpDelete: uri = " + uri);
        HttpRequest<JsonObject> req = client.delete(port, host, uri).as(BodyCodec.jsonObject());
        if (headers != null) {
        	headers.forEach((key, value) -> req.headers().add(key, value));
        }

        return req.rxSend();
    }
    
    /**
     * This method performs a Delete new HttpRequest on the configured host and port
     * 
     * @param uri the request URI
     * @param headers Additional headers that will be added to the HTTP request
     * @return the response of the request
     */
    public <T> Single<HttpResponse<Buffer>> rxHttpDeleteBuffer(String uri, Map<String,String> headers) {
        logger.debug("httpDelete: uri = " + uri);
        HttpRequest<Buffer> req = client.delete(port, host, uri);
        if (headers != null) {
        	headers.forEach((key, value) -> req.headers().add(key, value));
        }

        return req.rxSend();
    }

    public <T> void httpDelete(String uri, Map<String,String> headers,Handler<AsyncResult<HttpResponse<JsonObject>>> callback) {
        logger.debug("httpDelete: uri = " + uri);
        HttpRequest<JsonObject> req = client.delete(port, host, uri).as(BodyCodec.jsonObject());
        if (headers != null) {
        	headers.forEach((key, value) -> req.headers().add(key, value));
        }
        req.send(callback);
    }

    /**
     * This method allow to get file from Web
     * @param url
     * @param headers Additional headers that will be added to the HTTP request 
     * @return the response with the content of the file (Buffer)
     */
    public Single<HttpResponse<Buffer>> rxHttpGetFile(String url, Map<String,String> headers) {
        logger.debug("httpGetFile: url = " + url);
        // The whole file arrives in memory as one Buffer body, like rxHttpGetBuffer.
        HttpRequest<Buffer> req = client.get(port, host, url);
        if (headers != null) {
        	headers.forEach((key, value) -> req.headers().add(key, value));
        }
        return req.rxSend();
    }

    public void httpGetFile(String url, Map<String,String> headers,Handler<AsyncResult<HttpResponse<Buffer>>> callback) {
        logger.debug("httpGetFile: url = " + url);
        HttpRequest<Buffer> req = client.get(port, host, url);
        if (headers != null) {
        	headers.forEach((key, value) -> req.headers().add(key, value));
        }
        req.send(callback);
    }

    /**
     * This method allow to post file to server
     * @param uri
     * @param headers Additional headers that will be added to the HTTP request 
     * @param fileName
     * @return the response of the request
     */
    public <T> Single<HttpResponse<JsonObject>> rxHttpPostFile(String uri, Map<String,String> headers,String fileName) {
        logger.debug("rxHttpPostFile: uri = " + uri + ", fileName = " + fileName);
        // The file is opened first, so a missing or unreadable file fails the Single before any
        // request is built.
        return vertx.fileSystem().rxOpen(fileName, new OpenOptions()).flatMap(file -> {
        	// The size is read again from the path on disk, not from the open handle.
        	long size = FileUtils.sizeOf(new File(fileName));
            logger.debug("rxHttpPostFile: size = ", size);
            // Example: a 1048576-byte file gives the header value "1048576".
            String fileLen = "" + size;
	        HttpRequest<Buffer> req = client.post(port, host, uri);
	        if (headers != null) {
	        	headers.forEach((key, value) -> req.headers().add(key, value));
	        }
            // Content-Length is set because a streamed body has no known length; putHeader runs
            // after the caller's headers, so it replaces any content-length passed in. The
            // response is decoded as JSON.
            return req.putHeader("content-length", fileLen)
                    .as(BodyCodec.jsonObject()).rxSendStream(file).doAfterTerminate(file::close);
        });
    }
    
    public <T> void httpPostFile(String uri, Map<String,String> headers,String fileName,Handler<AsyncResult<HttpResponse<JsonObject>>> callback) {
        logger.debug("httpPostFile: uri = " + uri + ", fileName = " + fileName) ;
        vertx.fileSystem().open(fileName, new OpenOptions(), fileRes -> {
            if(fileRes.succeeded()) {
            	// Size comes from the path on disk and is sent as Content-Length for the streamed
            	// body.
            	long size = FileUtils.sizeOf(new File(fileName));
                logger.debug("httpPostFile: size = ", size) ;
                ReadStream<Buffer> fileStream = fileRes.result() ;
                String fileLen = "" + size;
                HttpRequest<Buffer> req = client.post(port, host, uri);
                if (headers != null) {
                	headers.forEach((key, value) -> req.headers().add(key, value));
                }
                req.putHeader("content-length", fileLen).as(BodyCodec
                        .jsonObject()).sendStream(fileStream, res -> { fileRes.result().close(); callback.handle(res); });
            }
            else {
                fileRes.cause().printStackTrace();
                callback.handle(Future.failedFuture(fileRes.cause()));
            }
        });
    }
}
