/*
 * Runs the same echo flow as the Rx variant, but on RTVerticle, whose begin and end take no
 * future. Echo registers the echo consumer in begin and completes the static ended Async in end.
 * The harness is RTVerticleTest. The configured database port is swapped for the Services rule's
 * port, and the test sends hello, checks the reply and undeploys.
 */
package com.landabex.bezeq.cloud.library.commons.components.impl;

import com.landabex.bezeq.cloud.base.protocol.EventBusRequest;
import com.landabex.bezeq.cloud.base.protocol.EventBusResponse;
import com.landabex.bezeq.cloud.library.commons.components.tests.RTVerticleTest;
import com.landabex.bezeq.tests.Services;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.unit.Async;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * An RTVerticle (on BaseVerticle_old) deploys, answers on the event bus from begin, and runs end
 * on undeploy.
 */
@RunWith(VertxUnitRunner.class)
public class RTVerticleEchoTest extends RTVerticleTest {

    @ClassRule
    public static Services services = new Services();

    /**
     * Static because the deployed instance is created from the class name and can't receive the
     * test context. It is set before deploying.
     */
    static Async ended;

    /**
     * Public, static and with a no-argument constructor, so deployment by class name can
     * instantiate it.
     */
    public static class Echo extends RTVerticle {
        protected void begin() {
            eb().<JsonObject>consumer("echo", msg -> {
                EventBusRequest request = getEvenBusRequest(msg);
                EventBusResponse response = request.response();
                response.addItem("echo", request.getData().getString("text"));
                sendEventBusResponse(response, msg);
            });
        }
        /**
         * Runs on undeploy. Completing ended lets the test finish.
         */
        protected void end() { ended.complete(); }
        public void uses() { }
        public String className() { return getClass().getName(); }
        public String httpClientHost() { return null; }
        public int httpClientPort() { return 0; }
    }

    @Override
    protected JsonObject getConfiguration(String fileName) throws IOException {
        // Overwrites config.database.port with the Services rule's port. Both nested objects must
        // be present in the loaded file.
        JsonObject conf = super.getConfiguration(fileName);
        conf.getJsonObject("config").getJsonObject("database").put("port", services.db.port);
        return conf;
    }

    @Override
    public void uses() {
    }

    @Before
    public void setUp() throws Exception {
        setup();
    }

    @After
    public void tearDown(TestContext context) {
        vertx.close(context.asyncAssertSuccess());
    }

    @Test
    public void deploysAnswersAndEnds(TestContext context) {
        // Created before deploying, so the runner keeps the test open until end completes it.
        ended = context.async();
        EventBusRequest request = new EventBusRequest();
        request.addItem("text", "hello");
        // Deploy, send and check run in order, each inside the previous step's success callback.
        deployService(Echo.class.getName(), context.asyncAssertSuccess(id -> ebSend("echo", request, context.asyncAssertSuccess(reply -> {
            context.assertEquals("hello", new EventBusResponse(reply.body()).getData().getString("echo"));
            // No completion handler is passed here, so only end completing ended signals that the
            // undeploy ran.
            vertx.undeploy(id);
        }))));
    }
}
