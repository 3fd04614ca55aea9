/*
 * Serves two GET routes from one handler, which builds an RxJava Single: either a found object, or
 * an error when the query has a fail parameter. BaseSubscriber writes the HTTP reply for /one and
 * BaseListSubscriber for /list. The tests fetch each route with and without fail from a real local
 * server and check the JSON body. On success the result sits under data, keyed by the subscriber's
 * objName. On failure the body carries status 500 and the error's message.
 */
package com.landabex.bezeq.cloud.library.commons.components;

import com.landabex.bezeq.cloud.entities.Entity;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectResponse;
import com.landabex.bezeq.cloud.library.commons.protocol.RestAPIResponse;

import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava.core.Vertx;
import io.vertx.rxjava.ext.web.Router;
import io.vertx.rxjava.ext.web.RoutingContext;
import io.vertx.rxjava.ext.web.client.WebClient;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import rx.Single;

import static org.junit.Assert.assertEquals;

/**
 * A route handler answers its request through BaseSubscriber / BaseListSubscriber, from a result
 * and from an error.
 */
public class BaseSubscriberTest {

    private Vertx vertx;
    private int port;

    /** A handler as a service writes one: /one and /list, each failing with ?fail. */
    static class KeyHandler extends BaseRoutingHandler implements Handler<RoutingContext> {
        public void handle(RoutingContext ctx) {
            debug("handle: path = ", ctx.request().path());
            // createResponse takes the core RoutingContext, hence getDelegate on the Rx wrapper.
            // The header is set before subscribing, so it is in place when the subscriber writes
            // the reply.
            createResponse(ctx.getDelegate()).putHeader("Content-Type", "application/json");
            // Any fail parameter that is present, such as ?fail=1, selects the error; only a null
            // parameter counts as absent.
            Single<ObjectResponse<Entity>> found = ctx.request().getParam("fail") != null
                    ? Single.error(new Exception("No such key"))
                    : Single.just(new ObjectResponse<>(new JsonObject().put("key", "k1")));
            if (ctx.request().path().equals("/one")) {
                // objName names the key under data, here item, which the test reads as data.item.
                found.subscribe(new BaseSubscriber<ObjectResponse<Entity>>(new RestAPIResponse(), ctx) {
                    public String objName() { return "item"; }
                });
            } else {
                // map wraps the single result in a one-element list, so the list subscriber writes
                // data.items as an array with one entry.
                found.map(Collections::singletonList).subscribe(new BaseListSubscriber<List<ObjectResponse<Entity>>>(new RestAPIResponse(), ctx) {
                    public String objName() { return "items"; }
                });
            }
        }
    }

    @Before
    public void setUp() {
        vertx = Vertx.vertx();
        Router router = Router.router(vertx);
        router.get("/*").handler(new KeyHandler());
        // Port 0 lets the OS choose, and toBlocking waits until the server is listening before
        // reading the actual port.
        port = vertx.createHttpServer().requestHandler(router).rxListen(0).toBlocking().value().actualPort();
    }

    @After
    public void tearDown() {
        // Blocks until Vert.x has closed, so each test starts with a fresh instance and server.
        vertx.rxClose().toBlocking().value();
    }

    @Test
    public void subscriberAnswersFromResultAndError() {
        assertEquals("k1", get("/one").getJsonObject("data").getJsonObject("item").getString("key"));
        JsonObject failed = get("/one?fail=1");
        assertEquals(500, (int) failed.getInteger("status"));
        assertEquals("No such key", failed.getString("message"));
    }

    @Test
    public void listSubscriberAnswersFromResultAndError() {
        assertEquals("k1", get("/list").getJsonObject("data").getJsonArray("items").getJsonObject(0).getString("key"));
        JsonObject failed = get("/list?fail=1");
        assertEquals(500, (int) failed.getInteger("status"));
        assertEquals("No such key", failed.getString("message"));
    }

    private JsonObject get(String uri) {
        // Uses a fresh WebClient per call with a 5-second timeout. toBlocking waits for the reply,
        // and parsing the body as a JSON object fails if the reply is not JSON.
        return WebClient.create(vertx).get(port, "127.0.0.1", uri).timeout(5000).rxSend().toBlocking().value().bodyAsJsonObject();
    }
}
