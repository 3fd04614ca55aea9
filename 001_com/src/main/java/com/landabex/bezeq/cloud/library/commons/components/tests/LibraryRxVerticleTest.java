/*
 * Test base that deploys verticles by name and keeps their deployment ids so a test can undeploy
 * them by name. Each deploy call re-reads config-development.json through the inherited
 * getConfiguration and replaces conf and databaseConf. It then deploys with options built from the
 * wrapped config, logs the outcome and passes the result to the optional callback. uses() does
 * nothing here, and the web client host and port are null and 0.
 */
package com.landabex.bezeq.cloud.library.commons.components.tests;

import com.arangodb.velocypack.VPackSlice;
import com.google.common.collect.Maps;
import com.landabex.bezeq.cloud.base.configuration.DatabaseConfiguration;
import com.landabex.bezeq.cloud.base.tests.LibraryRxTest;
import com.landabex.bezeq.cloud.base.utilities.JsonUtil;

import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

public class LibraryRxVerticleTest extends LibraryRxTest {

    @Override
    public void uses() {

    }

    /**
     * Maps a service name to the id of its latest successful deployment; deploying the same name
     * again overwrites the earlier id.
     */
    private Map<String, String> deploymentIds = Maps.newHashMap();

    @Override
    protected String webClientHost() {
        return null;
    }

    @Override
    protected int webClientPort() {
        return 0;
    }

    /**
     * Re-reads config-development.json on every call and replaces conf and databaseConf. On
     * IOException the stack trace is printed and the read error is thrown; nothing is deployed.
     */
    protected void deployService(String serviceName, Handler<AsyncResult<String>> callback) {
        DeploymentOptions options = null;

        try {
            conf = getConfiguration("config-development.json");
            // The database section is converted to VelocyPack and mapped onto
            // DatabaseConfiguration, as in the base deploy path, but standalone is not set here.
            debug("setUp: conf  = ", conf);

            JsonObject dbJson = conf.getJsonObject("config").getJsonObject("database");
            VPackSlice vPackSlice = JsonUtil.toVPackSlice(dbJson);
            databaseConf = JsonUtil.toObject(vPackSlice, DatabaseConfiguration.class);
            options = new DeploymentOptions(conf);
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrowing unchecked keeps the signature free of IOException and stops before
            // deployVerticle, so options is never null there.
            throw new UncheckedIOException(e);
        }

        vertx.deployVerticle(serviceName, options, result -> {

            if (result.succeeded()) {
                // Recorded only on success, so a failed deployment leaves any earlier id for the
                // name in place.
                deploymentIds.put(serviceName, result.result());
                announcement("Deploy " + serviceName + " Service on id: " + result.result());
            } else {
                exception("Service " + serviceName + " Deployment Failed:", result.cause());
            }

            // The callback runs after the id is stored, so it can already undeploy by name.
            if (callback != null) {
                callback.handle(result);
            }
        });
    }


    /**
     * Undeploys the id last stored for the name; the entry stays in the map, and no completion
     * handler is passed.
     */
    protected void undeployService(String serviceName) {
        String deploymentId = deploymentIds.get(serviceName);
        vertx.undeploy(deploymentId);
    }

    /**
     * Same steps as deployService above, including recording the deployment id before the callback
     * runs.
     */
    protected void deployServiceAsync(String serviceName, Handler<AsyncResult<String>> callback) {
        DeploymentOptions options = null;

        try {
            conf = getConfiguration("config-development.json");
            debug("setUp: conf  = ", conf);

            JsonObject dbJson = conf.getJsonObject("config").getJsonObject("database");
            VPackSlice vPackSlice = JsonUtil.toVPackSlice(dbJson);
            databaseConf = JsonUtil.toObject(vPackSlice, DatabaseConfiguration.class);
            options = new DeploymentOptions(conf);
        } catch (IOException e) {
            e.printStackTrace();
            throw new UncheckedIOException(e);
        }

        vertx.deployVerticle(serviceName, options, result -> {

            if (result.succeeded()) {
                deploymentIds.put(serviceName, result.result());
                announcement("Deploy " + serviceName + " Service on id: " + result.result());
            } else {
                exception("Service " + serviceName + " Deployment Failed:", result.cause());
            }

            if (callback != null) {
                callback.handle(result);
            }
        });

    }
}
