package com.landabex.bezeq.cloud.web.webapp;

import com.landabex.bezeq.tests.Services;

import io.vertx.core.DeploymentOptions;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;
import io.vertx.rxjava.core.Vertx;
import io.vertx.rxjava.core.buffer.Buffer;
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

import static org.junit.Assert.assertEquals;

/** The web application, deployed with the shipped settings: its web root's files, and index.html for any other path. */
@RunWith(VertxUnitRunner.class)
public class WebAppWebApplicationTest {

    @ClassRule
    public static Services services = new Services();

    private Vertx vertx;
    private WebClient client;
    private String index;

    @Before
    public void setUp(TestContext context) throws Exception {
        vertx = Vertx.vertx();
        client = WebClient.create(vertx);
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
        HttpResponse<Buffer> response = get("/albums/2019/summer");
        assertEquals(200, response.statusCode());
        assertEquals(index, response.bodyAsString());
    }
}
