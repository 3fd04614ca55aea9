/*
 * Starts an object store on a free port, points the ddntester config at it and deploys
 * DDNTesterRestAPI, then calls the service over HTTP. The upload and sample-photo tests read the
 * stored object back from the object store by its id and compare the bytes. The subscriber test
 * runs PostSubscriber and PostsSubscriber on a router of its own to check the shape of their
 * replies.
 */
package com.landabex.bezeq.cloud.restapi.ddntester;

import com.landabex.bezeq.cloud.library.commons.protocol.RestAPIResponse;
import com.landabex.bezeq.cloud.library.dataapi.representations.post.PostResponse;
import com.landabex.bezeq.cloud.library.ddnrestclient.DDNRxRestClient;
import com.landabex.bezeq.stubs.objectstore.ObjectStore;
import com.landabex.bezeq.tests.Services;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;
import io.vertx.rxjava.core.Vertx;
import io.vertx.rxjava.ext.web.Router;
import io.vertx.rxjava.ext.web.client.WebClient;
import io.vertx.rxjava.ext.web.multipart.MultipartForm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;

import rx.Single;

import static org.junit.Assert.*;

/**
 * The DDN tester service as the README starts it (settings from the database stand-in, the object
 * store stand-in at the configured address), called over HTTP.
 */
@RunWith(VertxUnitRunner.class)
public class DDNTesterRestAPITest {

    /**
     * Supplies the config shared by every test; a class rule has to be a public static field.
     */
    @ClassRule
    public static Services services = new Services();

    private static Vertx vertx;
    private static WebClient client;
    private static int storePort;
    private static int port;

    @BeforeClass
    public static void setUp(TestContext context) {
        vertx = Vertx.vertx();
        client = WebClient.create(vertx);
        // Port 0 lets the system pick a port; storePort keeps it for reading stored objects back.
        ObjectStore.start(vertx.getDelegate(), 0, context.asyncAssertSuccess(server -> {
            storePort = server.actualPort();
            // ddnPort must be set before the deployment so that the verticle writes to this store.
            services.section("ddntester").put("ddnPort", storePort);
            port = services.port("ddntester");
            vertx.getDelegate().deployVerticle(DDNTesterRestAPI.class.getName(),
                    new DeploymentOptions().setConfig(services.config), context.asyncAssertSuccess());
        }));
    }

    @AfterClass
    public static void tearDown(TestContext context) {
        vertx.getDelegate().close(context.asyncAssertSuccess());
    }

    /**
     * Checks statusCode 200 in the reply's data, takes the object id from x-ddn-oid and fetches
     * the bytes from the object store directly rather than through the service.
     */
    private byte[] stored(JsonObject reply) {
        assertEquals(200, (int) reply.getJsonObject("data").getInteger("statusCode"));
        String oid = reply.getJsonObject("data").getString("x-ddn-oid");
        return new DDNRxRestClient(vertx, storePort, "127.0.0.1").getObjectAsBytes(oid).toBlocking().value();
    }

    @Test
    public void serviceIsUp() {
        assertEquals("Service is up and running!",
                client.get(port, "127.0.0.1", "/").rxSend().toBlocking().value().bodyAsString());
    }

    @Test
    public void uploadedFileIsStored() throws Exception {
        // 0xff, 0x80, CR and LF are included so that any text decoding or line-ending change would
        // alter the stored bytes.
        byte[] data = {0, 1, (byte) 0xff, (byte) 0x80, 10, 13};
        Path file = Files.write(Files.createTempFile("ddntester", ".bin"), data);
        // The part is named "file" and carries the name sample.bin.
        MultipartForm form = MultipartForm.create().binaryFileUpload("file", "sample.bin", file.toString(), "application/octet-stream");
        JsonObject reply = client.post(port, "127.0.0.1", "/runtest").rxSendMultipartForm(form).toBlocking().value().bodyAsJsonObject();
        assertArrayEquals(data, stored(reply));
    }

    @Test
    public void samplePhotoIsStored() throws Exception {
        JsonObject reply = client.get(port, "127.0.0.1", "/runtestimage").rxSend().toBlocking().value().bodyAsJsonObject();
        // The photo is read relative to the working directory; the stored object must match it
        // byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("sy-sample-photo-1.jpg")), stored(reply));
    }

    @Test
    public void subscribersAnswerWithThePosts() {
        Router router = Router.router(vertx);
        PostResponse post = new PostResponse(new JsonObject().put("_key", "p1").put("message", "hello"));
        // Single.just emits the post at once, and the subscriber writes the reply to this
        // request's context.
        router.get("/post").handler(ctx -> Single.just(post).subscribe(new PostSubscriber(new RestAPIResponse(), ctx)));
        router.get("/posts").handler(ctx -> Single.just(Arrays.asList(post)).subscribe(new PostsSubscriber(new RestAPIResponse(), ctx)));
        // Port 0 picks a free port; rxListen is awaited so the server is up before the requests.
        int serverPort = vertx.createHttpServer().requestHandler(router::accept).rxListen(0).toBlocking().value().actualPort();
        JsonObject one = client.get(serverPort, "127.0.0.1", "/post").rxSend().toBlocking().value().bodyAsJsonObject();
        // One post is returned under data.post.
        assertEquals("hello", one.getJsonObject("data").getJsonObject("post").getString("message"));
        JsonObject list = client.get(serverPort, "127.0.0.1", "/posts").rxSend().toBlocking().value().bodyAsJsonObject();
        // A list is returned under data.posts, with _key given as "key".
        assertEquals("p1", list.getJsonObject("data").getJsonArray("posts").getJsonObject(0).getString("key"));
    }
}
