/*
 * Abstract Vert.x verticle base that builds a logger, an event bus helper and a database setup
 * object in start(), then hands control to subclasses through begin() and uses(), and calls end()
 * from stop(). Subclasses use the protected helpers to deploy other verticles with this verticle's
 * config, turn ArangoDB update results into typed objects, wrap database errors, and create HTTP
 * and SMTP clients on demand. The logging shortcuts at the end only forward to logger, so they
 * work only once start() has assigned it.
 */
package com.landabex.bezeq.cloud.library.commons.components;

import com.arangodb.entity.DocumentUpdateEntity;
import com.landabex.bezeq.arangodb.driver.exceptions.ArangoDBExceptionWrapper;
import com.landabex.bezeq.cloud.base.configuration.DatabaseConfiguration;
import com.landabex.bezeq.cloud.base.operations.EventBusOperations;
import com.landabex.bezeq.cloud.base.operations.LoggerOperations;
import com.landabex.bezeq.cloud.base.operations.WebClientOperations;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.mail.MailClient;
import io.vertx.ext.mail.MailConfig;
import io.vertx.ext.mail.StartTLSOptions;
import io.vertx.ext.web.client.WebClient;
import io.vertx.ext.web.client.WebClientOptions;

import java.util.Map;

/**
 * @Description An abstract class for all regular Verticle implementation.
 */
public abstract class BaseVerticle_old extends AbstractVerticle {

    protected LoggerOperations logger;
    protected DatabaseConfiguration databaseConf;
    /**
     * Stays null until a useWebClient() overload runs; start() does not create it.
     */
    protected WebClientOperations webClient;
    protected EventBusOperations eb;
    protected DatabaseSetupOperations dbSetup;

    @Override
    public void start() throws Exception {
        super.start();
        // The logger comes first because the EventBusOperations built next takes it.
        logger = new LoggerOperations(className());

        eb = new EventBusOperations(vertx, logger);

        dbSetup = new DatabaseSetupOperations();

        // begin() runs before uses(), and both run after the helpers above exist, so subclasses
        // may use eb, logger and the helper methods from either.
        begin();
        uses();
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        end();
    }

    protected abstract void begin() throws Exception;

    protected abstract void end() throws Exception;
    
    public abstract void uses();

    public abstract String className();

    public abstract String httpClientHost();

    public abstract int httpClientPort();
    
    public DatabaseConfiguration getDatabaseConf(){
        return databaseConf;
    }

    protected void deployService(final String serviceName) throws Exception {
        this.deployService(serviceName, null);
    }

    protected void deployService(final String serviceName, Handler<AsyncResult<String>> callback) throws Exception {
        // Nesting config() under the "config" key gives the deployed verticle this verticle's
        // configuration as its own.
        DeploymentOptions options = new DeploymentOptions(new JsonObject().put("config", config()));

        debug("deployService: config() = ", config());

        // Deployment is asynchronous; this method returns at once and the outcome arrives in the
        // lambda.
        vertx.deployVerticle(serviceName, options, result -> {

            if (result.succeeded()) {
                // Log successful deploying of service 
                announcement("Deploy " + serviceName + " Service on id: " + result.result());
            } else {
                exception("Service " + serviceName + " Deployment Failed:", result.cause());
            }

            // The callback sees both success and failure, after the outcome is logged; the
            // one-argument overload passes null, so only the log records it.
            if (callback != null) {
                callback.handle(result);
            }
        });
    }

    /**
     * Renames ArangoDB system keys in the map from getNew() and lets JsonObject.mapTo bind the
     * rest, e.g. {"_id":"users/12","_key":"12","_rev":"r1","name":"a"} becomes
     * {"id":"users/12","key":"12","name":"a"}; existing id or key entries are overwritten.
     */
    protected <T> T mapTo(DocumentUpdateEntity<Map<String, Object>> execute, Class<T> clz) {
        Map<String, Object> updated  = execute.getNew();
        if(updated.containsKey("_id")){
            updated.put("id", updated.get("_id").toString());
            updated.remove("_id");
        }

        if(updated.containsKey("_key")){
            updated.put("key", updated.get("_key").toString());
            updated.remove("_key");
        }
        
        // _rev is dropped rather than renamed, so target classes get no revision field.
        if(updated.containsKey("_rev")){
            updated.remove("_rev");
        }
        
        return new JsonObject(updated).mapTo(clz);
    }

    /**
     * A null throwable yields null rather than a wrapper, so callers can test the result for null.
     */
    protected ArangoDBExceptionWrapper getDBException(Throwable exception) {
        ArangoDBExceptionWrapper error = null;
        if (exception != null) {
            error = new ArangoDBExceptionWrapper(exception);
        }

        return error;
    }

    protected void useWebClient(String host, int port) throws Exception{
        WebClientOptions options = new WebClientOptions().setUserAgent("BezeqCloud/1.0.0");
        // Keep-alive is off, so each request opens its own connection instead of reusing a pooled
        // one.
        options.setKeepAlive(false);

        // vertx is set by Vert.x when the verticle is deployed, so this fails on an instance that
        // was never deployed.
        if(vertx == null){
            throw new Exception("vertx can't be null.");
        }
        
        WebClient client = WebClient.create(vertx, options);
        // Replaces any earlier client, so the last call's host and port win.
        webClient = new WebClientOperations(logger, vertx, client, host, port);
    }

    protected void useWebClient() throws Exception{
        WebClientOptions options = new WebClientOptions().setUserAgent("BezeqCloud/1.0.0");
        options.setKeepAlive(false);

        if(vertx == null){
            throw new Exception("vertx can't be null.");
        }
        
        WebClient client = WebClient.create(vertx, options);
        // Same as the two-argument form, but host and port come from the subclass's
        // httpClientHost() and httpClientPort().
        webClient = new WebClientOperations(logger, vertx, client, httpClientHost(), httpClientPort());
    }

    /**
     * STARTTLS is set to REQUIRED only when isTLS is true; otherwise the MailConfig default is
     * kept.
     */
    protected MailClient useEmailClient(String smtp, int port, boolean isTLS, String username, String password){

        MailConfig config = new MailConfig();
        config.setHostname(smtp);
        config.setPort(port);
        if(isTLS){
            config.setStarttls(StartTLSOptions.REQUIRED);
        }
        
        config.setUsername(username);
        config.setPassword(password);

        // Vert.x shares one client per name and uses the config of the call that created it first,
        // so later calls with other settings get the existing client.
        return MailClient.createShared(vertx, config, "bezeqemailclient");
    }
    
    public void entry(String msg){logger.entry(msg);};
    
    public void entry(String msg, Object data){logger.entry(msg, data);};
    
    protected void debug(String msg){logger.debug(msg);};
    
    protected void debug(String title, Object data){logger.debug(title, data);};
    
    protected void exit(String msg){logger.exit(msg);};

    protected void exit(String msg, Object data){logger.exit(msg, data);};
    
    protected void error(String msg){logger.error(msg);};
    
    protected void exception(String msg, Throwable e){logger.exception(msg, e);};
    
    protected void announcement(String msg){logger.announcement(msg);};
}
