/*
 * Base for verticle tests that run services on a fresh Vert.x instance. setup creates Vert.x, the
 * logger, the event-bus helper and the configuration read from config-development.json on the
 * classpath. It then builds a Platform from the file's database section and finally calls the
 * subclass hook uses(). Each deploy method rebuilds databaseConf from that same section and
 * deploys with options built from the whole wrapped config. The HTTP and event-bus helpers only
 * delegate to webClient and eb, so setup must run first, and the HTTP helpers also need
 * useWebClient.
 */
package com.landabex.bezeq.cloud.library.commons.components.tests;

import com.arangodb.velocypack.VPackSlice;
import com.landabex.bezeq.arangodb.driver.exceptions.ArangoDBExceptionWrapper;
import com.landabex.bezeq.cloud.base.configuration.DatabaseConfiguration;
import com.landabex.bezeq.cloud.base.operations.EventBusOperations;
import com.landabex.bezeq.cloud.base.operations.LoggerOperations;
import com.landabex.bezeq.cloud.base.operations.WebClientOperations;
import com.landabex.bezeq.cloud.base.protocol.EventBusRequest;
import com.landabex.bezeq.cloud.base.utilities.JsonUtil;
import com.landabex.bezeq.cloud.library.commons.components.IServiceDeployCallback;
import com.landabex.bezeq.cloud.library.commons.platform.Platform;

import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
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

public abstract class BaseVerticleTest {

    protected Vertx vertx;
    protected JsonObject conf;
    protected LoggerOperations logger;
    /**
     * Null until a deploy method runs loadConfiguration; getDatabaseConf returns whatever the most
     * recent deploy left here.
     */
    protected DatabaseConfiguration databaseConf;
    /**
     * Stays null unless useWebClient is called, so every http* helper below depends on that call.
     */
    protected WebClientOperations webClient;
    protected EventBusOperations eb;
    protected Platform platform;

    public void setup() throws Exception {
        vertx = Vertx.vertx();
        logger = new LoggerOperations(this.getClass().getName());
        // logger is created first because the event-bus helper is constructed with it.
        eb = new EventBusOperations(vertx, logger);
        conf = getConfiguration("config-development.json");
        debug("setup: conf  = ", conf);

        // getConfiguration always wraps the file under "config", so this reads the file's own
        // "database" object; if the file has none, Vert.x returns null and Platform receives null.
        JsonObject dbJson = conf.getJsonObject("config").getJsonObject("database");
        platform = new Platform(dbJson);

        // Runs last so the subclass hook sees vertx, logger, eb, conf and platform already set.
        uses();
    }

    /**
     * Subclass hook run at the end of setup; a subclass can call useWebClient here to set
     * webClient.
     */
    public abstract void uses();

    /**
     * Returns null for a null throwable, so a caller can pass the cause of a successful
     * AsyncResult (which Vert.x reports as null) without checking first.
     */
    protected ArangoDBExceptionWrapper getDBException(Throwable exception) {
        ArangoDBExceptionWrapper error = null;
        if (exception != null) {
            error = new ArangoDBExceptionWrapper(exception);
        }
        return error;
    }

    protected DatabaseConfiguration getDatabaseConf() {
        return databaseConf;
    }

    /**
     * Creates a new WebClient on each call and replaces webClient; host and port come from the
     * subclass overrides.
     */
    protected void useWebClient() {
        WebClient client = WebClient.create(vertx);
        debug("useWebClient: client = ", client);

        announcement("Connect Web Client on Host: "+ webClientHost() + " and Port: " + webClientPort());
        webClient = new WebClientOperations(logger, vertx, client, webClientHost(), webClientPort());
    }

    /**
     * Returns at once, since deployment is asynchronous. When it finishes, the callback (if any)
     * gets serviceDidDeployed with the deployment id or serviceDeployError with the cause, after
     * the outcome is logged.
     */
    protected void deployService(String serviceName, IServiceDeployCallback callback) {
        DeploymentOptions options = loadConfiguration();

        vertx.deployVerticle(serviceName, options, result -> {

            if (result.succeeded()) {
                announcement("Deploy " + serviceName + " Service on id: " + result.result());
                if (callback != null) {
                    callback.serviceDidDeployed(result.result());
                }

            } else {
                exception("Service " + serviceName + " Deployment Failed:", result.cause());
                if (callback != null) {
                    callback.serviceDeployError(result.cause());
                }
            }
        });
    }

    /**
     * Logs the outcome only; the caller gets no signal when deployment ends.
     */
    protected void deployService(String serviceName) {
        DeploymentOptions options = loadConfiguration();

        vertx.deployVerticle(serviceName, options, result -> {

            if (result.succeeded()) {
                announcement("Deploy " + serviceName + " Service on id: " + result.result());

            } else {
                exception("Service " + serviceName + " Deployment Failed:", result.cause());
            }
        });
    }

    /**
     * Hands the raw result to the caller's handler, with no logging and no null check of its own.
     */
    protected void deployService(String serviceName, Handler<AsyncResult<String>> callback) {
        DeploymentOptions options = loadConfiguration();

        vertx.deployVerticle(serviceName, options, callback);
    }

    /**
     * Side effect: rebuilds databaseConf by converting the database JSON to VelocyPack and mapping
     * it onto DatabaseConfiguration, then marks it standalone. databaseConf is only stored on the
     * field and is not part of the options.
     */
    private DeploymentOptions loadConfiguration() {
        JsonObject dbJson = conf.getJsonObject("config").getJsonObject("database");

        VPackSlice vPackSlice = JsonUtil.toVPackSlice(dbJson);
        databaseConf = JsonUtil.toObject(vPackSlice, DatabaseConfiguration.class);
        databaseConf.setStandalone(true);

        // Vert.x reads the "config" key of this JSON as the verticle's config, so the deployed
        // verticle sees the file's content as its config().
        return new DeploymentOptions(conf);
    }

    /**
     * Logs success or failure first, then passes the same result to the callback when one is
     * given.
     */
    protected void deployServiceAsync(String serviceName, Handler<AsyncResult<String>> callback) {
        DeploymentOptions options = loadConfiguration();

        vertx.deployVerticle(serviceName, options, result -> {

            if (result.succeeded()) {
                announcement("Deploy " + serviceName + " Service on id: " + result.result());
            } else {
                exception("Service " + serviceName + " Deployment Failed:", result.cause());
            }

            if (callback != null) {
                callback.handle(result);
            }
        });
    }

    protected JsonObject getRootConfig() {
        // Returns the parsed file content, the object that getConfiguration placed under "config".
        return this.conf.getJsonObject("config");
    }

    // Reads the resource file, joining its lines with spaces, and wraps the parsed JSON under "config".
    protected JsonObject getConfiguration(String fileName) throws IOException {
        StringBuffer sb = new StringBuffer();
        String line;
        try (InputStream in = getResourceAsStream(fileName)) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
                while ((line = br.readLine()) != null) {
                    // Each line gets a trailing space so tokens on adjacent lines stay apart; line
                    // breaks inside JSON strings become spaces.
                    sb.append(line + " ");
                }
            }
        }
        // Text that is not a JSON object makes the Vert.x JsonObject constructor throw a
        // DecodeException.
        return new JsonObject().put("config", new JsonObject(sb.toString()));
    }

    /**
     * Tries the thread's context class loader first, then falls back to this class.
     * Class.getResourceAsStream resolves a name without a leading slash relative to the runtime
     * subclass's package. If neither finds the file, the result is null.
     */
    private InputStream getResourceAsStream(String resource) {
        final InputStream in
                = getContextClassLoader().getResourceAsStream(resource);

        return in == null ? getClass().getResourceAsStream(resource) : in;
    }

    private ClassLoader getContextClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }

    /**
     * This and the HTTP helpers below forward their arguments unchanged to eb and webClient.
     */
    protected void ebSend(String address, EventBusRequest msg, Handler<AsyncResult<Message<JsonObject>>> handler) {
        eb.ebSend(address, msg, handler);
    }

    protected void ebPublish(String address, EventBusRequest msg) {
        eb.ebPublish(address, msg);
    }

    protected void httpGet(final String url, final Map<String, String> headers, final Handler<AsyncResult<HttpResponse<JsonObject>>> callback) {
        webClient.httpGet(url, headers, callback);
    }

    protected void httpGetFile(final String url, final Map<String, String> headers, final Handler<AsyncResult<HttpResponse<Buffer>>> callback) {
        webClient.httpGetFile(url, headers, callback);
    }

    protected void httpDelete(String uri, Map<String, String> headers, Handler<AsyncResult<HttpResponse<JsonObject>>> callback) {
        webClient.httpDelete(uri, headers, callback);
    }

    protected <T> void httpPostFile(String uri, Map<String, String> headers, String fileName, Handler<AsyncResult<HttpResponse<JsonObject>>> callback) {
        webClient.httpPostFile(uri, headers, fileName, callback);
    }

    protected <T> void httpddnPostFile(String uri, Map<String, String> headers, String fileName, Handler<AsyncResult<HttpResponse<Buffer>>> callback) {
        webClient.httpddnPostFile(uri, headers, fileName, callback);
    }

    protected <T> void httpPost(String uri, Map<String, String> headers, JsonObject data, Handler<AsyncResult<HttpResponse<JsonObject>>> callback) {
        webClient.httpPost(uri, headers, data, callback);
    }

    protected <T> void httpddnPost(String uri, Map<String, String> headers, Buffer data, Handler<AsyncResult<HttpResponse<Buffer>>> callback) {
        webClient.httpddnPost(uri, headers, data, callback);
    }

    protected <T> void httpPut(String uri, Map<String, String> headers, JsonObject data, Handler<AsyncResult<HttpResponse<JsonObject>>> callback) {
        webClient.httpPut(uri, headers, data, callback);
    }

    /**
     * Supplied by subclasses and read only by useWebClient.
     */
    protected abstract String webClientHost();

    protected abstract int webClientPort();

    /**
     * These logging helpers forward to the logger named after the runtime class in setup.
     */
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
