/*
 * Posts a small temporary file through WebClientOperations (core Vert.x) and WebClientRxOperations
 * (RxJava Vert.x) to a local HTTP server that replies with the received body length as JSON. One
 * chain checks the length, then checks that no descriptor on the file is left open after the Rx
 * post. Two more posts of an unopenable path must fail. All three outcomes count down one Async of
 * three, so the test ends only when all have arrived.
 */
package com.landabex.bezeq.cloud.base.operations;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.unit.Async;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;
import io.vertx.rxjava.core.Vertx;
import io.vertx.rxjava.ext.web.client.WebClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** File posts of both HTTP helpers, to a server that answers with the length it received. */
@RunWith(VertxUnitRunner.class)
public class WebClientOperationsTest {

    private Vertx vertx;
    private int port;
    private File file;

    @Before
    public void setUp(TestContext context) throws Exception {
        vertx = Vertx.vertx();
        // Writing "hello" makes the file five bytes long, which the server echoes back as length
        // 5.
        file = File.createTempFile("post", ".txt");
        Files.write(file.toPath(), "hello".getBytes());
        // bodyHandler waits for the whole request body before replying, so the reported length
        // covers the full upload.
        vertx.createHttpServer().requestHandler(req -> req.bodyHandler(body ->
                req.response().end(new JsonObject().put("length", body.length()).encode())))
                .listen(0, context.asyncAssertSuccess(server -> port = server.actualPort()));
    }

    @After
    public void tearDown(TestContext context) {
        file.delete();
        vertx.close(context.asyncAssertSuccess());
    }

    /**
     * Scans /proc/self/fd, so it depends on a Linux-style procfs. Each entry is a symbolic link to
     * what that descriptor refers to, and a link matching the temporary file's path means the file
     * is still open. An entry that can't be read, such as a descriptor closed during the scan,
     * counts as no match.
     */
    private boolean fileIsOpen() {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file.toPath());
                } catch (IOException e) {
                    return false;
                }
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void postedFileIsSentAndClosedAndAFileThatCanNotBeOpenedFails(TestContext context) {
        // The core class takes unwrapped Vert.x objects, hence getDelegate on the Rx Vertx and
        // WebClient.
        WebClientOperations ops = new WebClientOperations(new LoggerOperations("test"), vertx.getDelegate(),
                WebClient.create(vertx).getDelegate(), "127.0.0.1", port);
        WebClientRxOperations rxOps = new WebClientRxOperations(new LoggerOperations("test"), vertx,
                WebClient.create(vertx), "127.0.0.1", port);
        // Three counts: the success chain and the two failing posts.
        Async async = context.async(3);
        ops.httpPostFile("/", null, file.getPath(), context.asyncAssertSuccess(res -> {
            context.assertEquals(5, res.body().getInteger("length"));
            // The Rx post starts only after the first post succeeds, and the descriptor check runs
            // in its callback, after the Rx reply has arrived.
            rxOps.httpPostFile("/", null, file.getPath(), context.asyncAssertSuccess(rxRes -> {
                context.assertFalse(fileIsOpen());
                async.countDown();
            }));
        }));
        // new File(file, "missing") is a path beneath a regular file, so it can't be opened, and
        // httpddnPostFile must report this through its failure callback.
        ops.httpddnPostFile("/", null, new File(file, "missing").getPath(), context.asyncAssertFailure(e -> async.countDown()));
        rxOps.httpPostFile("/", null, new File(file, "missing").getPath(), context.asyncAssertFailure(e -> async.countDown()));
    }
}
