/*
 * Checks the BaseRestAPI base class by deploying Hello, a small service built on it that runs on
 * the "auth" settings. The test fetches tokens from the unguarded /token route, calls the /api
 * routes with and without them, and decodes a token to check its lifetime. Calls and deployment go
 * through await(), which turns a callback into a blocking result with a 20-second limit.
 */
package com.landabex.bezeq.cloud.web.base;

import com.landabex.bezeq.cloud.entities.user.Principal;
import com.landabex.bezeq.cloud.library.commons.components.tests.RestAPIVerticleTest;
import com.landabex.bezeq.cloud.restapi.auth.configuration.AuthConfiguration;
import com.landabex.bezeq.tests.Services;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.client.HttpResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A callback-flavour service on BaseRestAPI starts, its route answers, and JWT guards /api/*.
 */
public class BaseRestAPITest extends RestAPIVerticleTest {

    @ClassRule
    public static Services services = new Services();

    /** A service as a caller writes one; it runs on the "auth" settings section (JWT on). */
    public static class Hello extends BaseRestAPI<AuthConfiguration> {
        /**
         * Reads the "auth" section, so the service gets that port and its JWT settings.
         */
        protected AuthConfiguration loadRestConfiguration() { return platform.getServiceConfiguration(AuthConfiguration.class); }
        protected void defineRoutes(Router router) {
            router.get("/token").handler(ctx -> {
                Principal principal = new Principal();
                principal.setName("Dana");
                // Permissions come from a comma-separated query parameter, so one token can carry
                // several.
                principal.setPermissions(Arrays.asList(ctx.request().getParam("permissions").split(",")));
                ctx.response().end(createToken(principal));
            });
            router.get("/api/hello").handler(ctx -> ctx.response().end(new JsonObject().put("hello", getPrincipal(ctx).getName()).encode()));
            router.get("/api/support/hello").handler(ctx -> ctx.response().end(getPrincipal(ctx).getName()));
            router.get("/api/partner/hello").handler(ctx -> ctx.response().end(getPrincipal(ctx).getName()));
        }
        protected void begin(Future<Void> future) throws Exception {
            // super.begin runs first, then the service is registered under serviceName() and
            // servicePath() and the same future is passed on to that registration.
            super.begin(future);
            registerService(serviceName(), servicePath(), future);
        }
        protected void serviceWillBegin() { }
        protected void serviceDidBegin(Future<Void> future) { future.complete(); }
        protected void serviceBeginError(Future<Void> future, Throwable e) { future.fail(e); }
        protected void serviceWillEnd() { }
        protected void serviceDidEnd(Future<Void> future) { future.complete(); }
        protected void serviceEndError(Future<Void> future, Throwable e) { future.fail(e); }
        protected void serviceWillExpose() { }
        protected void serviceDidExpose(Future<Void> future) { }
        protected void serviceExposureError(Future<Void> future, Throwable error) { }
        protected String serviceName() { return "hello"; }
        protected String servicePath() { return "/api"; }
        public String className() { return getClass().getName(); }
    }

    @Override
    protected JsonObject getConfiguration(String fileName) throws IOException {
        JsonObject conf = super.getConfiguration(fileName);
        conf.getJsonObject("config").getJsonObject("database").put("port", services.db.port);
        return conf;
    }

    @Override
    public void uses() {
        useWebClient();
    }

    @Override
    protected String webClientHost() {
        return "127.0.0.1";
    }

    @Override
    protected int webClientPort() {
        // Hello listens on the auth section's port, so the web client calls go there.
        return services.port("auth");
    }

    @Before
    public void setUp() throws Exception {
        setup();
    }

    @After
    public void tearDown() throws Exception {
        // Closes the Vert.x instance after each test and waits for it to finish.
        this.<Void>await(h -> vertx.close(h));
    }

    @Test
    public void routeAnswersAndJwtGuardsApi() throws Exception {
        this.<String>await(h -> deployService(Hello.class.getName(), h));
        // No token gives 401 on a route under /api.
        assertEquals(401, get("/api/hello", null).statusCode());
        String token = get("/token?permissions=USER", null).bodyAsString();
        assertEquals("Dana", get("/api/hello", token).bodyAsJsonObject().getString("hello"));
        // The payload is the second dot-separated segment of the JWT, base64url-encoded.
        JsonObject claims = new JsonObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1])));
        // The expiry is 240 seconds after the issue time.
        assertEquals(4 * 60, claims.getLong("exp") - claims.getLong("iat"));
        // There is no such route, yet a USER token is refused with 403.
        assertEquals(403, get("/api/admin/users", token).statusCode());
        assertEquals(403, get("/api/support/hello", token).statusCode());
        // The support and partner routes refuse a USER token but accept a token with their own
        // permission.
        assertEquals("Dana", get("/api/support/hello", get("/token?permissions=SUPPORT", null).bodyAsString()).bodyAsString());
        assertEquals(403, get("/api/partner/hello", token).statusCode());
        assertEquals("Dana", get("/api/partner/hello", get("/token?permissions=PARTNER", null).bodyAsString()).bodyAsString());
    }

    private HttpResponse<Buffer> get(String url, String token) throws Exception {
        // The Authorization header is added only when a token is given.
        return await(h -> httpGetFile(url, token == null ? null : Collections.singletonMap("Authorization", "Bearer " + token), h));
    }

    private <T> T await(Consumer<Handler<AsyncResult<T>>> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        call.accept(ar -> {
            if (ar.succeeded()) result.complete(ar.result());
            else result.completeExceptionally(ar.cause());
        });
        // Waits at most 20 seconds; a failed callback surfaces as an ExecutionException from get.
        return result.get(20, TimeUnit.SECONDS);
    }
}
