/*
 * Serves as a base class for tests written against the RxJava-wrapped Vert.x API. setup creates
 * the Vertx instance and a logger named after the concrete test class, then calls the uses hook,
 * where a subclass picks its services, for example through useWebClient. The HTTP helpers forward
 * to webClient, the event-bus helpers to eb and the logging helpers to logger, so each field must
 * be set before its helpers run. Configuration comes from a classpath JSON file wrapped under a
 * "config" key that getRootConfig reads back.
 */
package com.landabex.bezeq.cloud.base.tests;

import com.landabex.bezeq.cloud.base.configuration.DatabaseConfiguration;
import com.landabex.bezeq.cloud.base.operations.EventBusRxOperations;
import com.landabex.bezeq.cloud.base.operations.LoggerOperations;
import com.landabex.bezeq.cloud.base.operations.WebClientRxOperations;
import com.landabex.bezeq.cloud.base.protocol.EventBusRequest;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava.core.Vertx;
import io.vertx.rxjava.core.buffer.Buffer;
import io.vertx.rxjava.core.eventbus.Message;
import io.vertx.rxjava.ext.web.client.HttpResponse;
import io.vertx.rxjava.ext.web.client.WebClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public abstract class LibraryRxTest {
	protected Vertx               vertx;
	protected JsonObject          conf;
	protected LoggerOperations    logger;
	protected DatabaseConfiguration databaseConf;

	protected WebClientRxOperations webClient;
	/**
	 * Nothing in this class assigns eb, so ebSend and ebPublish need a subclass to set it first.
	 */
	protected EventBusRxOperations eb;

	public LibraryRxTest() {
	}

	/**
	 * uses runs last because hooks such as useWebClient read vertx and logger.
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

		// webClientHost and webClientPort are called again here, after the announcement, so they
		// should return the same values on each call.
		webClient = new WebClientRxOperations(logger, vertx, client, webClientHost(), webClientPort());
	}

	/**
	 * Expects conf to hold the wrapper built by getConfiguration and returns the object stored
	 * under "config".
	 */
	protected JsonObject getRootConfig() {
		return conf.getJsonObject("config");
	}

	/**
	 * Joins the lines with a space each, which keeps the JSON valid because newlines are only
	 * whitespace: lines {"a":1, and "b":2} become {"a":1, "b":2} and the result is
	 * {"config":{"a":1,"b":2}}. A missing resource leaves in null, and the InputStreamReader
	 * constructor then throws NullPointerException.
	 */
	protected JsonObject getConfiguration(String fileName) throws IOException {
		final StringBuffer sb = new StringBuffer();
		try (InputStream in = getResourceAsStream(fileName)) {
			// No charset is passed, so bytes are decoded with the platform default.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line + " ");
				}
			}
		}

		return new JsonObject().put("config", new JsonObject(sb.toString()));
	}

	private InputStream getResourceAsStream(String resource) {
		// Tries the thread context class loader first, where names are absolute; only when it
		// finds nothing does it fall back to Class.getResourceAsStream, which resolves a name
		// without a leading slash relative to the concrete test class's package.
		final InputStream in = getContextClassLoader().getResourceAsStream(resource);
		return in == null ? getClass().getResourceAsStream(resource) : in;
	}

	private ClassLoader getContextClassLoader() {
		return Thread.currentThread().getContextClassLoader();
	}

	// Event Bus
	protected void ebSend(String address, EventBusRequest msg,
	                      Handler<AsyncResult<Message<JsonObject>>> handler) {
		eb.ebSend(address, msg, handler);
	}

	protected void ebPublish(String address, EventBusRequest msg) {
		eb.ebPublish(address, msg);
	}

	// HTTP Client Operations
	protected void httpGet(String url, Map<String, String> headers,
	                       Handler<AsyncResult<HttpResponse<JsonObject>>> callback) {
		webClient.httpGet(url, headers, callback);
	}

	protected void httpGetFile(String url, Map<String, String> headers,
	                           Handler<AsyncResult<HttpResponse<Buffer>>> callback) {
		webClient.httpGetFile(url, headers, callback);
	}

	protected void httpDelete(String uri, Map<String, String> headers,
	                          Handler<AsyncResult<HttpResponse<JsonObject>>> callback) {
		webClient.httpDelete(uri, headers, callback);
	}

	protected <T> void httpPostFile(String uri, Map<String, String> headers, String fileName,
	                                Handler<AsyncResult<HttpResponse<JsonObject>>> callback) {
		webClient.httpPostFile(uri, headers, fileName, callback);
	}

	protected <T> void httpPost(String uri, Map<String, String> headers, JsonObject data,
	                            Handler<AsyncResult<HttpResponse<JsonObject>>> callback) {
		webClient.httpPost(uri, headers, data, callback);
	}

	protected <T> void httpPut(String uri, Map<String, String> headers, JsonObject data,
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
