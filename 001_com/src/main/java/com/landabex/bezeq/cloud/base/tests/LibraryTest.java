/*
 * Gives tests the same scaffolding over the core, non-Rx Vert.x API, so callbacks receive
 * io.vertx.core Message and Buffer types. setup builds vertx and a logger keyed to the runtime
 * class name, then hands control to the subclass through uses. The event-bus and HTTP methods are
 * thin forwards to eb and webClient, and the logging methods forward to logger. getConfiguration
 * reads a JSON resource and wraps it under "config", the shape getRootConfig expects in conf.
 */
package com.landabex.bezeq.cloud.base.tests;

import com.landabex.bezeq.cloud.base.configuration.DatabaseConfiguration;
import com.landabex.bezeq.cloud.base.operations.EventBusOperations;
import com.landabex.bezeq.cloud.base.operations.LoggerOperations;
import com.landabex.bezeq.cloud.base.operations.WebClientOperations;
import com.landabex.bezeq.cloud.base.protocol.EventBusRequest;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public abstract class LibraryTest {
	protected Vertx               vertx;
	protected JsonObject          conf;
	protected LoggerOperations    logger;
	protected DatabaseConfiguration databaseConf;
	protected WebClientOperations webClient;
	/**
	 * This class never assigns eb, so a subclass must set it before ebSend or ebPublish are
	 * called.
	 */
	protected EventBusOperations  eb;

	public LibraryTest() {
	}

	/**
	 * The subclass hook comes after vertx and logger exist, since useWebClient needs both.
	 */
	public void setup() throws Exception {
		vertx = Vertx.vertx();
		this.logger = new LoggerOperations(getClass().getName());

		uses();
	}

	public abstract void uses();

	protected DatabaseConfiguration getDatabaseConf() {
		return databaseConf;
	}

	protected void useWebClient() {
		final WebClient client = WebClient.create(vertx);
		debug("useWebClient: client = ", client);

		announcement("Connect Web Client on Host: " + webClientHost() + " and Port: " + webClientPort());

		// The host and port hooks are read a second time here, so values that change between calls
		// would differ from what was announced.
		webClient = new WebClientOperations(logger, vertx, client, webClientHost(), webClientPort());
	}

	/**
	 * Returns the "config" member of conf, which must already hold the wrapper produced by
	 * getConfiguration.
	 */
	protected JsonObject getRootConfig() {
		return conf.getJsonObject("config");
	}

	/**
	 * Each line gets a trailing space, so a file holding {"x": and 5} yields {"x": 5} , wrapped as
	 * {"config":{"x":5}}. An unknown resource name gives a null stream and a NullPointerException
	 * from InputStreamReader; text that is not a JSON object makes the JsonObject constructor
	 * throw.
	 */
	protected JsonObject getConfiguration(String fileName) throws IOException {
		final StringBuffer sb = new StringBuffer();
		try (InputStream in = getResourceAsStream(fileName)) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line + " ");
				}
			}
		}

		return new JsonObject().put("config", new JsonObject(sb.toString()));
	}

	/**
	 * The context class loader is asked first with the name as an absolute path;
	 * Class.getResourceAsStream is the fallback, where a name without a leading slash is relative
	 * to the runtime class's package.
	 */
	private InputStream getResourceAsStream(String resource) {
		final InputStream in = getContextClassLoader().getResourceAsStream(resource);
		return in == null ? getClass().getResourceAsStream(resource) : in;
	}

	private ClassLoader getContextClassLoader() {
		return Thread.currentThread().getContextClassLoader();
	}

	//Event Bus
	protected void ebSend(String address, EventBusRequest msg,
	                      Handler<AsyncResult<Message<JsonObject>>> handler) {
		eb.ebSend(address, msg, handler);
	}

	protected void ebPublish(String address, EventBusRequest msg) {
		eb.ebPublish(address, msg);
	}

	//HTTP Client Operations
	protected void httpGet(String url, Map<String,String> headers,
	                       Handler<AsyncResult<HttpResponse<JsonObject>>> callback) {
		webClient.httpGet(url, headers, callback);
	}

	protected void httpGetFile(String url, Map<String,String> headers,
	                           Handler<AsyncResult<HttpResponse<Buffer>>> callback) {
		webClient.httpGetFile(url, headers, callback);
	}

	protected void httpDelete(String uri, Map<String,String> headers,
	                          Handler<AsyncResult<HttpResponse<JsonObject>>> callback) {
		webClient.httpDelete(uri, headers, callback);
	}

	protected <T> void httpPostFile(String uri, Map<String,String> headers, String fileName,
	                                Handler<AsyncResult<HttpResponse<JsonObject>>> callback) {
		webClient.httpPostFile(uri, headers, fileName, callback);
	}

	protected <T> void httpPost(String uri, Map<String,String> headers, JsonObject data,
	                            Handler<AsyncResult<HttpResponse<JsonObject>>> callback) {
		webClient.httpPost(uri, headers, data, callback);
	}

	protected <T> void httpPut(String uri, Map<String,String> headers, JsonObject data,
	                           Handler<AsyncResult<HttpResponse<JsonObject>>> callback) {
		webClient.httpPut(uri, headers, data, callback);
	}

	protected abstract String webClientHost();
	protected abstract int webClientPort();

	public void entry(String msg) {
		logger.entry(msg);
	}

	public void entry(String msg, Object data) {
		logger.entry(msg, data);
	}

	protected void debug(String msg) {
		logger.debug(msg);
	}

	protected void debug(String title, Object data) {
		logger.debug(title, data);
	}

	protected void exit(String msg) {
		logger.exit(msg);
	}

	protected void exit(String msg, Object data) {
		logger.exit(msg, data);
	}

	protected void error(String msg) {
		logger.error(msg);
	}

	protected void exception(String msg, Throwable e) {
		logger.exception(msg, e);
	}

	protected void announcement(String msg) {
		logger.announcement(msg);
	}

}
