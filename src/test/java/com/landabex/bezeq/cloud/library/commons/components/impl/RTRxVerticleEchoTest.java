/*
 * Deploys RxEcho, an RTRxVerticle, through the LibraryRxVerticleTest harness. Its begin registers
 * an event bus consumer on echo that copies the request's text into the response. The deploy test
 * sends hello, checks the echo and undeploys, and it finishes only once end completes the static
 * ended Async. The database port in the loaded configuration is replaced with the one from the
 * Services class rule. A second test calls convertJsonArrayToList directly on an instance that is
 * never deployed.
 */
package com.landabex.bezeq.cloud.library.commons.components.impl;

import com.landabex.bezeq.cloud.base.operations.EventBusRxOperations;
import com.landabex.bezeq.cloud.base.protocol.EventBusRequest;
import com.landabex.bezeq.cloud.base.protocol.EventBusResponse;
import com.landabex.bezeq.cloud.entities.dataapi.info.DDNObjectInfo;
import com.landabex.bezeq.cloud.library.commons.components.tests.LibraryRxVerticleTest;
import com.landabex.bezeq.tests.Services;

import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.unit.Async;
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
 * An RTRxVerticle deploys, answers on the event bus from begin, completes its start in
 * serviceDidBegin, and runs end on undeploy; its array conversion maps JSON objects to the class.
 */
@RunWith(VertxUnitRunner.class)
public class RTRxVerticleEchoTest extends LibraryRxVerticleTest {

    /**
     * Started once for the class. getConfiguration reads its database port.
     */
    @ClassRule
    public static Services services = new Services();

    /**
     * Static because deployment creates the verticle from its class name, so the test context
     * can't be handed to it. deploysAnswersAndEnds sets this field before deploying.
     */
    static Async ended;

    /**
     * Public, static and with a no-argument constructor, so deployment by class name can
     * instantiate it. Each lifecycle hook completes or fails its future at once.
     */
    public static class RxEcho extends RTRxVerticle {
        protected void begin(Future<Void> future) {
            eb().<JsonObject>consumer("echo", msg -> {
                // Each message is parsed into an EventBusRequest. The reply is built from
                // request.response(), so it answers that same message.
                EventBusRequest request = getEvenBusRequest(msg);
                EventBusResponse response = request.response();
                response.addItem("echo", request.getData().getString("text"));
                sendEventBusResponse(response, msg);
            });
        }
        /**
         * Runs on undeploy. Completing ended is what lets deploysAnswersAndEnds finish.
         */
        protected void end(Future<Void> future) { ended.complete(); }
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
        // Starts from the harness's configuration for fileName and overwrites
        // config.database.port. Both nested objects must exist, or getJsonObject returns null and
        // the put throws.
        JsonObject conf = super.getConfiguration(fileName);
        conf.getJsonObject("config").getJsonObject("database").put("port", services.db.port);
        return conf;
    }

    @Override
    public void uses() {
        // Builds the harness's eb from its own vertx and logger.
        eb = new EventBusRxOperations(vertx, logger);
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
        // Created before deploying, so the runner waits on it along with the async assertions.
        ended = context.async();
        // Sends exceptions thrown on Vert.x contexts to the test as failures.
        vertx.exceptionHandler(context.exceptionHandler());
        EventBusRequest request = new EventBusRequest();
        request.addItem("text", "hello");
        // Each step runs only in the previous step's success callback: deploy, then send, then
        // check and undeploy, which triggers end.
        deployService(RxEcho.class.getName(), context.asyncAssertSuccess(id -> ebSend("echo", request, context.asyncAssertSuccess(reply -> {
            context.assertEquals("hello", new EventBusResponse(reply.body()).getData().getString("echo"));
            vertx.undeploy(id, context.asyncAssertSuccess());
        }))));
    }

    @Test
    public void convertsAnArrayOfObjectsToTheClass() {
        // An instance that is never deployed is enough for a direct call. The one-element array
        // maps its originalId into a DDNObjectInfo.
        List<DDNObjectInfo> infos = new RxEcho().convertJsonArrayToList(new JsonArray().add(new JsonObject().put("originalId", "o1")), DDNObjectInfo.class);
        assertEquals("o1", infos.get(0).getOriginalId());
    }
}
