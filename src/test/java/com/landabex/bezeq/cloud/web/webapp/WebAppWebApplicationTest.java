/*
 * Deploys the web application with the shared settings before each test and closes it afterwards.
 * The tests compare answers with index.html read from the classpath web root. The token test adds
 * a second deployment, Tokens, on its own port.
 */
package com.landabex.bezeq.cloud.web.webapp;

import com.landabex.bezeq.cloud.entities.user.Principal;
import com.landabex.bezeq.tests.Services;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;
import io.vertx.rxjava.core.Vertx;
import io.vertx.rxjava.core.buffer.Buffer;
import io.vertx.rxjava.ext.web.Router;
import io.vertx.rxjava.ext.web.client.HttpResponse;
import io.vertx.rxjava.ext.web.client.WebClient;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import static org.junit.Assert.assertEquals;

/** The web application, deployed with the shipped settings: its web root's files, and index.html for any other path. */
@RunWith(VertxUnitRunner.class)
public class WebAppWebApplicationTest {

    @ClassRule
    public static Services services = new Services();

    /** The web application with a route that hands out a token. */
    public static class Tokens extends WebAppWebApplication {
        protected void defineRoutes(Router router) {
            // Added before the inherited routes, so /token is registered ahead of the route that
            // answers other paths with the index page.
            router.get("/token").handler(ctx -> ctx.response().end(createToken(new Principal())));
            super.defineRoutes(router);
        }
    }

    private Vertx vertx;
    private WebClient client;
    private String index;

    @Before
    public void setUp(TestContext context) throws Exception {
        vertx = Vertx.vertx();
        client = WebClient.create(vertx);
        // The expected page is read from the same classpath web root the application serves.
        index = new String(Files.readAllBytes(Paths.get(getClass().getClassLoader().getResource("webroot/index.html").toURI())),
                StandardCharsets.UTF_8);
        vertx.getDelegate().deployVerticle(WebAppWebApplication.class.getName(),
                new DeploymentOptions().setConfig(services.config), context.asyncAssertSuccess());
    }

    @After
    public void tearDown(TestContext context) {
        vertx.getDelegate().close(context.asyncAssertSuccess());
    }

    private HttpResponse<Buffer> get(String path) {
        // The port is looked up on every call, so after the token test changes the webapp port,
        // requests go to the new deployment.
        return client.get(services.port("webapp"), "127.0.0.1", path).rxSend().toBlocking().value();
    }

    @Test
    public void servesTheFilesOfItsWebRoot() {
        HttpResponse<Buffer> response = get("/index.html");
        assertEquals(200, response.statusCode());
        assertEquals(index, response.bodyAsString());
    }

    @Test
    public void answersAnyOtherPathWithTheIndexPage() {
        // A path with no file behind it still gets 200 and the index page.
        HttpResponse<Buffer> response = get("/albums/2019/summer");
        assertEquals(200, response.statusCode());
        assertEquals(index, response.bodyAsString());
    }

    @Test
    public void tokensExpireAfterTheConfiguredInterval() throws Exception {
        // Gives the webapp section the auth section's JWT settings and a free port, so Tokens can
        // deploy beside the instance from setUp without a port clash.
        services.section("webapp").put("jwt", services.section("auth").get("jwt"));
        services.section("webapp").put("port", Services.freePort());
        vertx.rxDeployVerticle(Tokens.class.getName(), new DeploymentOptions().setConfig(services.config)).toBlocking().value();
        String token = get("/token").bodyAsString();
        JsonObject claims = new JsonObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
        // Tokens from the web application last 240 seconds, the same interval checked for the auth
        // settings.
        assertEquals(4 * 60, claims.getLong("exp") - claims.getLong("iat"));
    }
}
