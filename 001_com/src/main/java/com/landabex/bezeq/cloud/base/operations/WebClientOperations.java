/*
 * Sends HTTP requests through a Vert.x WebClient to the single host and port fixed at
 * construction, adds any caller headers, and hands the async result to the caller's handler. Most
 * methods decode the response as a JsonObject; httpddnPost, httpGetFile and httpddnPostFile keep
 * the raw Buffer. The two upload methods open the file asynchronously, set content-length from the
 * file's size on disk, stream the file as the body, and close it once the response arrives.
 */
package com.landabex.bezeq.cloud.base.operations;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.file.OpenOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.core.streams.ReadStream;
import io.vertx.ext.web.client.HttpRequest;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;
import io.vertx.ext.web.codec.BodyCodec;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class WebClientOperations {
	
	/**
	 * The client is passed in and reused by every method; host and port set the target for every
	 * request.
	 */
	private WebClient client;
	private String host;
	private int port;
	/**
	 * Only the two file upload methods use this, to open files through the Vert.x file system.
	 */
	private Vertx vertx;
	
	private LoggerOperations logger;
	
	public WebClientOperations(LoggerOperations logger, Vertx vertx, WebClient client, String host, int port)
	{
		this.host	= host;
		this.port	= port;
		this.vertx 	= vertx;
		this.client	= client;
		this.logger	= logger;
	}
	
	public void httpGet(String url, Map<String, String> headers, Handler <AsyncResult <HttpResponse <JsonObject>>> callback)
	{
		logger.debug("httpGet: url = ", url);
		// url is a path on the configured host, and the response body is decoded as a JsonObject.
		HttpRequest <JsonObject> req = client.get(port, host, url).as(BodyCodec.jsonObject());
		// A null map means no extra headers; otherwise each entry is added to the request.
		if(headers!=null)
		{
			req.headers().addAll(headers);
		}
		req.send(callback);
	}
	
	public <T> void httpPost(String uri, Map<String, String> headers, JsonObject data, Handler <AsyncResult <HttpResponse <JsonObject>>> callback)
	{
		logger.debug("httpPost: uri = " + uri + ", data = " + data);
		// A null body is replaced by an empty JSON object, so the server receives "{}" and not an
		// absent body.
		if(data==null)
			data = new JsonObject();
		
		HttpRequest <JsonObject> req = client.post(port, host, uri).as(BodyCodec.jsonObject());
		if(headers!=null)
		{
			req.headers().addAll(headers);
		}
		req.sendJsonObject(data, callback);
	}
	
	/**
	 * The response body stays a raw Buffer. A null data sends the POST with no body at all, unlike
	 * httpPost, which sends "{}".
	 */
	public <T> void httpddnPost(String uri, Map<String, String> headers, Buffer data, Handler <AsyncResult <HttpResponse <Buffer>>> callback)
	{
		logger.debug("httpPost: uri = " + uri + ", data = " + data);
		
		HttpRequest <Buffer> req = client.post(port, host, uri);
		if(headers!=null)
		{
			req.headers().addAll(headers);
		}
		if(data!=null)
		{
			req.sendBuffer(data, callback);
		}
		else
		{
			req.send(callback);
		}
	}
	
	public <T> void httpPut(String uri, Map<String, String> headers, JsonObject data, Handler <AsyncResult <HttpResponse <JsonObject>>> callback)
	{
		logger.debug("httpPut: uri = " + uri + ", data = " + data);
		// As in httpPost, a null body becomes "{}".
		if(data==null)
			data = new JsonObject();

		HttpRequest <JsonObject> req = client.put(port, host, uri).as(BodyCodec.jsonObject());
		if(headers!=null)
		{
			req.headers().addAll(headers);
		}
		req.sendJsonObject(data, callback);
	}
	
	public <T> void httpDelete(String uri, Map<String, String> headers, Handler <AsyncResult <HttpResponse <JsonObject>>> callback)
	{
		logger.debug("httpDelete: uri = " + uri);
		// The DELETE carries no body, and the reply is decoded as JSON.
		HttpRequest <JsonObject> req = client.delete(port, host, uri).as(BodyCodec.jsonObject());
		if(headers!=null)
		{
			req.headers().addAll(headers);
		}
		req.send(callback);
	}
	
	public void httpGetFile(String url, Map<String, String> headers, Handler <AsyncResult <HttpResponse <Buffer>>> callback)
	{
		logger.debug("httpGetFile: url = " + url);
		// No codec is set, so the whole response body arrives in memory as a single Buffer.
		HttpRequest <Buffer> req = client.get(port, host, url);
		if(headers!=null)
		{
			req.headers().addAll(headers);
		}
		req.send(callback);
	}
	
	public <T> void httpPostFile(String uri, Map<String, String> headers, String fileName, Handler <AsyncResult <HttpResponse <JsonObject>>> callback)
	{
		logger.debug("httpPostFile: uri = " + uri + ", fileName = " + fileName);
		
		// The file is opened asynchronously. If opening fails, callback gets the failure.
		vertx.fileSystem().open(fileName, new OpenOptions(), fileRes -> 
		{
			if (fileRes.succeeded()) 
			{
				// The size is read synchronously from disk through commons-io and becomes the
				// content-length header; for example, a 2048-byte file sends "content-length:
				// 2048".
				long size = FileUtils.sizeOf(new File(fileName));
				logger.debug("httpPostFile: size = ", size);
				
				ReadStream <Buffer> fileStream = fileRes.result();				
				String fileLen = "" + size;

				HttpRequest <Buffer> req = client.post(port, host, uri);
				if(headers!=null)
				{
					req.headers().addAll(headers);
				}
				// putHeader runs after the caller's headers are added and sets content-length over
				// any value they supplied. The file is closed inside the response handler before
				// the callback runs, whether the request succeeded or failed.
				req
					.putHeader("content-length", fileLen)
					.as(BodyCodec.jsonObject())
					.sendStream(fileStream, res -> { fileRes.result().close(); callback.handle(res); });
			}
			else
			{
				// When opening fails nothing is sent: the stack trace is printed and the caller
				// gets a failed result carrying the open error.
				fileRes.cause().printStackTrace();
				callback.handle(Future.failedFuture(fileRes.cause()));
			}
		});			
	}
	
	/**
	 * Same as httpPostFile, but the response is left as a raw Buffer. On open failure, callback
	 * likewise gets the failure.
	 */
	public <T> void httpddnPostFile(String uri, Map<String, String> headers, String fileName, Handler <AsyncResult <HttpResponse <Buffer>>> callback)
	{
		logger.debug("httpddnPostFile: uri = " + uri + ", fileName = " + fileName);
		
		vertx.fileSystem().open(fileName, new OpenOptions(), fileRes -> 
		{
			if (fileRes.succeeded()) 
			{
				// As in httpPostFile, the size on disk is read synchronously and sent as the
				// content-length string.
				long size = FileUtils.sizeOf(new File(fileName));
				logger.debug("httpddnPostFile: size = ", size);
				
				ReadStream <Buffer> fileStream = fileRes.result();				
				String fileLen = "" + size;

				HttpRequest <Buffer> req = client.post(port, host, uri);
				if(headers!=null)
				{
					req.headers().addAll(headers);
				}
				// With no codec the response stays a Buffer. The file is closed before the
				// caller's callback runs.
				req
					.putHeader("content-length", fileLen)
					.sendStream(fileStream, res -> { fileRes.result().close(); callback.handle(res); });
			}
			else
			{
				// An open failure sends nothing, and the callback gets a failed result with the
				// cause.
				fileRes.cause().printStackTrace();
				callback.handle(Future.failedFuture(fileRes.cause()));
			}
		});			
	}
	
}
