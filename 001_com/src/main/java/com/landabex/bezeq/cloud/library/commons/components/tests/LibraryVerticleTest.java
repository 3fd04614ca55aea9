/*
 * Test base that deploys verticles by name and remembers their ids for undeploying by name. Every
 * deploy call reloads config-development.json via the inherited getConfiguration and replaces conf
 * and databaseConf. It then deploys with options built from the wrapped config and logs the result
 * before handing it to the optional callback. uses() is empty, and the web client host and port
 * are null and 0.
 */
package com.landabex.bezeq.cloud.library.commons.components.tests;

import com.arangodb.velocypack.VPackSlice;
import com.google.common.collect.Maps;
import com.landabex.bezeq.cloud.base.configuration.DatabaseConfiguration;
import com.landabex.bezeq.cloud.base.tests.LibraryTest;
import com.landabex.bezeq.cloud.base.utilities.JsonUtil;

import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

public class LibraryVerticleTest extends LibraryTest {

    @Override
    public void uses() {

    }

    /**
     * Holds service name to latest successful deployment id; a repeated name keeps only the newest
     * id.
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
     * Reloads config-development.json and replaces conf and databaseConf on each call. If reading
     * fails, the trace is printed and the read error is thrown; nothing is deployed.
     */
    protected void deployService(String serviceName, Handler<AsyncResult<String>> callback) {
        DeploymentOptions options = null;

        try {
            conf = getConfiguration("config-development.json");
            debug("setUp: conf  = ", conf);

            // The file's database object becomes DatabaseConfiguration through VelocyPack; unlike
            // the base deploy path, standalone is left unset.
            JsonObject dbJson = conf.getJsonObject("config").getJsonObject("database");
            VPackSlice vPackSlice = JsonUtil.toVPackSlice(dbJson);
            databaseConf = JsonUtil.toObject(vPackSlice, DatabaseConfiguration.class);
            options = new DeploymentOptions(conf);
        } catch (IOException e) {
            e.printStackTrace();
            // Wrapping in UncheckedIOException ends the call before deployVerticle, so options
            // always holds a value there.
            throw new UncheckedIOException(e);
        }

        vertx.deployVerticle(serviceName, options, result -> {

            if (result.succeeded()) {
                // Stored only when deployment succeeds; a failure keeps any id saved earlier for
                // this name.
                deploymentIds.put(serviceName, result.result());
                announcement("Deploy " + serviceName + " Service on id: " + result.result());
            } else {
                exception("Service " + serviceName + " Deployment Failed:", result.cause());
            }

            // Called after the id is saved, so the callback may undeploy the service by name.
            if (callback != null) {
                callback.handle(result);
            }
        });
    }


    /**
     * Undeploys the id last stored for the name without removing the map entry or waiting for
     * completion.
     */
    protected void undeployService(String serviceName) {
        String deploymentId = deploymentIds.get(serviceName);
        vertx.undeploy(deploymentId);
    }

    /**
     * Repeats deployService's steps, including storing the deployment id before the callback runs.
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
