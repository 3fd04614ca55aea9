/*
 * Base for plain Vert.x verticles that drives a fixed lifecycle and offers shared helpers built on
 * the core, non-Rx Vert.x types. start creates the logger from className(), then the event bus
 * wrapper that uses it, then calls serviceWillBegin, begin and serviceDidBegin one after another;
 * stop calls serviceWillEnd, end and serviceDidEnd. The futures are passed through untouched, so
 * implementations must complete or fail them. Other helpers deploy child verticles with this
 * verticle's config, reshape ArangoDB update results into entities, and build web and mail
 * clients. The logging methods forward to the logger created in start.
 */
package com.landabex.bezeq.cloud.library.commons.components;

import com.arangodb.entity.DocumentUpdateEntity;
import com.google.common.collect.Lists;
import com.landabex.bezeq.arangodb.driver.exceptions.ArangoDBExceptionWrapper;
import com.landabex.bezeq.cloud.base.configuration.DatabaseConfiguration;
import com.landabex.bezeq.cloud.base.operations.EventBusOperations;
import com.landabex.bezeq.cloud.base.operations.LoggerOperations;
import com.landabex.bezeq.cloud.base.operations.WebClientOperations;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.mail.MailClient;
import io.vertx.ext.mail.MailConfig;
import io.vertx.ext.mail.StartTLSOptions;
import io.vertx.ext.web.client.WebClient;
import io.vertx.ext.web.client.WebClientOptions;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * <pre>
 *
 * BaseVerticle >>
 *
 * The BaseVerticle used with vertx verticles for handling some practices.
 *
 * </pre>
 */
public abstract class BaseVerticle extends AbstractVerticle {

	// -------------------------------------
	// Properties:
	// -------------------------------------

	protected LoggerOperations logger;
	/**
	 * Assigned by subclasses; getDatabaseConf returns whatever was set.
	 */
	protected DatabaseConfiguration databaseConf;

	// Clients:
	protected WebClientOperations webClient;

	/**
	 * Ready before any hook runs, since start creates it first.
	 */
	protected EventBusOperations eb;

	// ------------------------------------------------
	// Service Start, Stop:
	// ------------------------------------------------

	/**
	 * {link start:} this function is used for initializing services: it creates
	 * the logger and the event bus, then runs the begin hooks.
	 *
	 */
	@Override
	public void start(Future<Void> future) throws Exception {

		// Must come first: the event bus wrapper takes it, and every logging helper uses it.
		logger = new LoggerOperations(className());

		eb = new EventBusOperations(vertx, logger);

		// serviceDidBegin is called right after begin returns, whether or not asynchronous work
		// begun there has finished.
		serviceWillBegin();
		begin(future);
		serviceDidBegin(future);
	}

	@Override
	public void stop(Future<Void> future) throws Exception {

		// Same will, act, did order as start.
		serviceWillEnd();
		end(future);
		serviceDidEnd(future);

	}

	// ------------------------------------------------
	// Functions:
	// ------------------------------------------------

	protected abstract void serviceWillBegin();

	protected abstract void serviceDidBegin(Future<Void> future);

	protected abstract void serviceBeginError(Future<Void> future, Throwable e);

	protected abstract void serviceWillEnd();

	protected abstract void serviceDidEnd(Future<Void> future);

	protected abstract void serviceEndError(Future<Void> future, Throwable e);

	/**
	 * Gets the start future; the implementation decides when to complete or fail it.
	 */
	protected abstract void begin(Future<Void> future) throws Exception;

	protected abstract void end(Future<Void> future) throws Exception;

	public abstract void uses();

	public abstract String className();

	/**
	 * Read only by the no-argument useWebClient.
	 */
	public abstract String httpClientHost();

	public abstract int httpClientPort();

	/**
	 * Plain HTTP by default; overriding this enables SSL in both useWebClient variants.
	 */
	public boolean httpClientIsSSL() {
		return Boolean.FALSE;
	}

	public <T> List<T> convertJsonArrayToList(JsonArray jsonArray, Class<T> clz) {
		// A null array and an empty array both return a new, empty, mutable list.
		if (jsonArray == null || jsonArray.isEmpty())
			return Lists.newArrayList();

		// Objects are bound to clz through Vert.x data binding, while strings, numbers and nested
		// arrays are cast unchecked, so a type mismatch only surfaces when the element is used.
		return jsonArray.stream().map(json -> json instanceof JsonObject ? ((JsonObject) json).mapTo(clz) : (T) json).collect(Collectors.toList());
	}

	public DatabaseConfiguration getDatabaseConf() {
		return databaseConf;
	}

	// ------------------------------------------------------------------
	// Verticles:
	// ------------------------------------------------------------------

	protected void deployService(String serviceName) throws Exception {
		// Without a callback the deployment result is only logged.
		deployService(serviceName, null);
	}

	protected void deployService(String serviceName, IServiceDeployCallback callback) throws Exception {

		// =================== Deploying Service ======================================

		DeploymentOptions options = new DeploymentOptions(new JsonObject().put("config", config()));

		// The handler runs later, after deployment finishes; failures reach it as result.cause()
		// and are not thrown from this method.
		vertx.deployVerticle(serviceName, options, result -> {

			if (result.succeeded()) {

				// result() is the deployment id on success.
				announcement("Deploy " + serviceName + " Service on id: " + result.result());

				if (callback != null)
					callback.serviceDidDeployed(result.result());

			} else {

				exception("Service " + serviceName + " Deployment Failed:", result.cause());

				if (callback != null)
					callback.serviceDeployError(result.cause());
			}

		});

		// ====================================================

	}

	// -------------------------------------------------------

	protected <T> T mapTo(DocumentUpdateEntity<Map<String, Object>> execute, Class<T> clz) {
		// Reads the map of the document as it is after the update.
		Map<String, Object> updated = execute.getNew();

		// Example: {_id:"c/7", _key:"7", _to:"c/8", n:1} becomes {id:"c/7", key:"7", n:1}; _rev,
		// _from and _to are dropped and never reach clz.
		if (updated.containsKey("_id")) {
			updated.put("id", updated.get("_id").toString());
			updated.remove("_id");
		}

		if (updated.containsKey("_key")) {
			updated.put("key", updated.get("_key").toString());
			updated.remove("_key");
		}

		if (updated.containsKey("_rev")) {
			updated.remove("_rev");
		}

		if (updated.containsKey("_from")) {
			updated.remove("_from");
		}

		if (updated.containsKey("_to")) {
			updated.remove("_to");
		}

		// Bound through a JsonObject, so field names must match the target class's properties.
		return new JsonObject(updated).mapTo(clz);
	}

	protected ArangoDBExceptionWrapper getDBException(Throwable exception) {

		// Null input gives a null result, so callers check before use.
		ArangoDBExceptionWrapper error = null;

		if (exception != null) {

			error = new ArangoDBExceptionWrapper(exception);

		}

		return error;
	}

	// --------------------------------------

	/**
	 * use Web Client when the current verticle used as a client to other verticles
	 * or servers. It has the host:port to connect over http(s)
	 * @throws Exception if vertx is not set
	 */
	protected void useWebClient() throws Exception {

		WebClientOptions options = new WebClientOptions().setUserAgent("BezeqCloud/1.0.0");
		options.setSsl(httpClientIsSSL());
		// Keep-alive off gives each request a fresh connection; trustAll false leaves certificate
		// checks on when SSL is used.
		options.setKeepAlive(false);
		options.setTrustAll(false);
        
		// Host and port come from the subclass overrides.
		if(this.vertx == null)
			throw new Exception("vertx can't be null.");
		
		WebClient client = WebClient.create(this.vertx, options);
		webClient = new WebClientOperations(logger, this.vertx, client, httpClientHost(), httpClientPort());
	}

	/**
	 * Same options with an explicit target; each call replaces the webClient field, so the latest
	 * target wins.
	 */
	protected void useWebClient(String host, int port) {
		WebClientOptions options = new WebClientOptions().setUserAgent("BezeqCloud/1.0.0");
		options.setSsl(httpClientIsSSL());
		options.setKeepAlive(false);
		options.setTrustAll(false);
		WebClient client = WebClient.create(this.vertx, options);
		webClient = new WebClientOperations(logger, this.vertx, client, host, port);
	}

	/**
	 * The client is returned, not stored in a field.
	 */
	protected MailClient useEmailClient(String smtp, int port, boolean isTLS, String username, String password) {

		MailConfig config = new MailConfig();
		config.setHostname(smtp);
		config.setPort(port);

		// STARTTLS is only set when isTLS is true, and then as required: the send fails if the
		// server does not offer it.
		if (isTLS) {
			config.setStarttls(StartTLSOptions.REQUIRED);
			config.setTrustAll(false);
		}

		// Credentials are set whether or not TLS is on.
		config.setUsername(username);
		config.setPassword(password);

		// createShared under a fixed name reuses one client across callers in this Vert.x
		// instance, so the settings of the first caller stay in effect.
		return MailClient.createShared(this.vertx, config, "bezeqemailclient");
	}

	// -----------------------------------------------------------------------
	// Logging:
	// -----------------------------------------------------------------------

	public void entry(String msg) {
		// Forwards to the logger built in start, so it must only be used after start has run.
		logger.entry(msg);
	}

	public void entry(String msg, Object obj) {
		logger.entry(msg, obj);
	}

	protected void debug(String msg) {
		logger.debug(msg);
	}

	protected void debug(String msg, Object obj) {
		logger.debug(msg, obj);
	}

	protected void exit(String msg) {
		logger.exit(msg);
	}

	protected void exit(String msg, Object obj) {
		logger.exit(msg, obj);
	}

	protected void error(String msg) {
		logger.error(msg);
	}

	protected void exception(String msg, Throwable e) {
		logger.exception(msg, e);
	}

	/** Announcement for specific services */
	protected void announcement(String msg) {
		logger.announcement(msg);
	}

}
