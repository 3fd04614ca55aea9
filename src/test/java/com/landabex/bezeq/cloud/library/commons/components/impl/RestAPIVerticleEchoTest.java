/*
 * Deploys Echo, a RestAPIVerticle, through the RestAPIVerticleTest harness. Its begin registers an
 * echo consumer on vertx.eventBus() and answers through the verticle's eb helper, while the
 * lifecycle hooks complete or fail their futures at once. The test sends hello, checks the echo,
 * and undeploys with an asserted handler. Unlike the other two echo tests, end does nothing and no
 * Async tracks it. The configured database port is replaced with the Services rule's port, and a
 * second test runs the JSON array conversion on an instance that is never deployed.
 */
package com.landabex.bezeq.cloud.library.commons.components.impl;

import com.landabex.bezeq.cloud.base.protocol.EventBusRequest;
import com.landabex.bezeq.cloud.base.protocol.EventBusResponse;
import com.landabex.bezeq.cloud.entities.dataapi.info.DDNObjectInfo;
import com.landabex.bezeq.cloud.library.commons.components.tests.RestAPIVerticleTest;
import com.landabex.bezeq.tests.Services;

import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

/**
 * A RestAPIVerticle (on BaseVerticle) deploys, answers on the event bus from begin, completes its
 * start in serviceDidBegin and its stop in serviceDidEnd; its array conversion maps JSON objects
 * to the class.
 */
@RunWith(VertxUnitRunner.class)
public class RestAPIVerticleEchoTest extends RestAPIVerticleTest {

    @ClassRule
    public static Services services = new Services();

    /**
     * Public, static and with a no-argument constructor, so deployment by class name can
     * instantiate it.
     */
    public static class Echo extends RestAPIVerticle {
        protected void begin(Future<Void> future) {
            // Registers on the raw event bus, but parses the message and replies through eb, the
            // verticle's own helper.
            vertx.eventBus().<JsonObject>consumer("echo", msg -> {
                EventBusRequest request = eb.getEvenBusRequest(msg);
                EventBusResponse response = request.response();
                response.addItem("echo", request.getData().getString("text"));
                eb.sendEventBusResponse(response, msg);
            });
        }
        /**
         * end leaves its future untouched. Whether stopping succeeds is checked through the
         * undeploy handler in the test.
         */
        protected void end(Future<Void> future) { }
        protected void serviceWillBegin() { }
        protected void serviceDidBegin(Future<Void> future) { future.complete(); }
        protected void serviceBeginError(Future<Void> future, Throwable e) { future.fail(e); }
        protected void serviceWillEnd() { }
        protected void serviceDidEnd(Future<Void> future) { future.complete(); }
        protected void serviceEndError(Future<Void> future, Throwable e) { future.fail(e); }
        public void uses() { }
        public String className() { return getClass().getName(); }
        public String httpClientHost() { return null; }
        public int httpClientPort() { return 0; }
    }

    @Override
    protected JsonObject getConfiguration(String fileName) throws IOException {
        // Overwrites config.database.port with the Services rule's port. Both nested objects must
        // exist in the loaded file.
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
        // Sends exceptions thrown on Vert.x contexts to the test as failures.
        vertx.exceptionHandler(context.exceptionHandler());
        EventBusRequest request = new EventBusRequest();
        request.addItem("text", "hello");
        // Deploy, send, check and undeploy run in order, each inside the previous step's success
        // callback.
        deployService(Echo.class.getName(), context.asyncAssertSuccess(id -> ebSend("echo", request, context.asyncAssertSuccess(reply -> {
            context.assertEquals("hello", new EventBusResponse(reply.body()).getData().getString("echo"));
            // An asserted success here requires the verticle's stop to complete, not merely to
            // start.
            vertx.undeploy(id, context.asyncAssertSuccess());
        }))));
    }

    @Test
    public void convertsAnArrayOfObjectsToTheClass() {
        // A direct call on a fresh, undeployed instance. The one-element array maps its originalId
        // into a DDNObjectInfo.
        List<DDNObjectInfo> infos = new Echo().convertJsonArrayToList(new JsonArray().add(new JsonObject().put("originalId", "o1")), DDNObjectInfo.class);
        assertEquals("o1", infos.get(0).getOriginalId());
    }
}
