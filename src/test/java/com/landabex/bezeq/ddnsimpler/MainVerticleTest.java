/*
 * Starts an object-store stub and the MainVerticle, then checks three things: GET / answers, a
 * multipart upload to /runtest is stored byte for byte under the oid in the reply, and a post with
 * no file is refused with status 400. The store's port is learnt in setUp and given to the
 * verticle as ddnPort, so the verticle writes to the stub.
 */
package com.landabex.bezeq.ddnsimpler;

import com.landabex.bezeq.cloud.library.ddnrestclient.DDNRxRestClient;
import com.landabex.bezeq.stubs.objectstore.ObjectStore;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;
import io.vertx.rxjava.core.Vertx;
import io.vertx.rxjava.ext.web.client.WebClient;
import io.vertx.rxjava.ext.web.multipart.MultipartForm;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

/**
 * The ddnsimpler program: GET / answers, and a file posted to /runtest lands in the object store.
 */
@RunWith(VertxUnitRunner.class)
public class MainVerticleTest {
    private Vertx vertx;
    private int storePort;

    @Before
    public void setUp(TestContext context) {
        vertx = Vertx.vertx();
        // Port 0 lets the store take any free port. The runner waits for asyncAssertSuccess to
        // complete before the test runs, so storePort is set by then.
        ObjectStore.start(vertx.getDelegate(), 0, context.asyncAssertSuccess(server -> storePort = server.actualPort()));
    }

    @After
    public void tearDown(TestContext context) {
        vertx.getDelegate().close(context.asyncAssertSuccess());
    }

    @Test
    public void uploadIsStored() throws Exception {
        int port;
        // The socket is opened on port 0 and closed again only to learn a free port number for the
        // verticle.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        JsonObject config = new JsonObject().put("port", port).put("ddnHost", "127.0.0.1").put("ddnPort", storePort);
        vertx.rxDeployVerticle(MainVerticle.class.getName(), new DeploymentOptions().setConfig(config)).toBlocking().value();
        for (int i = 0; i < 50; i++) { // start() does not wait for the listen
            try (Socket socket = new Socket("127.0.0.1", port)) { break; } catch (java.io.IOException e) { Thread.sleep(100); }
        }
        WebClient client = WebClient.create(vertx);
        assertEquals("Service is up and running!", client.get(port, "127.0.0.1", "/").rxSend().toBlocking().value().bodyAsString());

        // The zero, 0xff, 0x80 and CR LF bytes would expose any text decoding or line-ending
        // change on the way to the store.
        byte[] data = {0, 1, (byte) 0xff, (byte) 0x80, 10, 13};
        Path file = Files.write(Files.createTempFile("ddnsimpler", ".bin"), data);
        MultipartForm form = MultipartForm.create().binaryFileUpload("file", "sample.bin", file.toString(), "application/octet-stream");
        JsonObject reply = client.post(port, "127.0.0.1", "/runtest").rxSendMultipartForm(form).toBlocking().value().bodyAsJsonObject();
        assertEquals(200, (int) reply.getJsonObject("data").getInteger("statusCode"));
        String oid = reply.getJsonObject("data").getString("x-ddn-oid");
        assertArrayEquals(data, new DDNRxRestClient(vertx, storePort, "127.0.0.1").getObjectAsBytes(oid).toBlocking().value());

        // No form is sent, so the request carries no file. The status sits at the top level of
        // this reply, not under data. The timeout stops the test from waiting forever if no reply
        // comes.
        JsonObject none = client.post(port, "127.0.0.1", "/runtest").timeout(10000).rxSend().toBlocking().value().bodyAsJsonObject();
        assertEquals(400, (int) none.getInteger("status"));
    }
}
