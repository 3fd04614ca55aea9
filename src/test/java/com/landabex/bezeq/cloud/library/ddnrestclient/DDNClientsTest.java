/*
 * Runs three object store clients against the ObjectStore started on a free port in setUp:
 * DDNRxRestClient on RxJava Vert.x, DDNRestClient on core Vert.x, and DDNRestfulClient, whose
 * replies expose headers, body and status through other accessors. Each client stores a 256-byte
 * payload, takes the new object id from the x-ddn-oid header, reads it back byte for byte, and
 * checks that it exists. It then expects updateObject to throw NotImplementedException, deletes
 * the object, and sees the existence check turn to 404. Results come back as RxJava Singles read
 * with toBlocking, so the test methods run synchronously.
 */
package com.landabex.bezeq.cloud.library.ddnrestclient;

import com.landabex.bezeq.stubs.objectstore.ObjectStore;
import com.landabex.bezeq.tests.Services;

import io.vertx.core.Vertx;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

/**
 * The three DDN clients against the object store stand-in: put, get (binary), exists, update, delete.
 */
@RunWith(VertxUnitRunner.class)
public class DDNClientsTest {
    private Vertx vertx;
    private int port;
    /**
     * Filled with 0 to 255 in setUp, so each byte value appears exactly once and any shifted or
     * truncated read fails assertArrayEquals.
     */
    private final byte[] data = new byte[256];

    @Before
    public void setUp(TestContext context) {
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        vertx = Vertx.vertx();
        // Port 0 lets the OS pick a port, which is saved once the store is listening.
        ObjectStore.start(vertx, 0, context.asyncAssertSuccess(server -> port = server.actualPort()));
    }

    @After
    public void tearDown(TestContext context) {
        vertx.close(context.asyncAssertSuccess());
    }

    @Test
    public void rxClient() {
        // Wraps the core Vertx in an RxJava Vertx for the Rx client.
        DDNRxRestClient client = new DDNRxRestClient(io.vertx.rxjava.core.Vertx.newInstance(vertx), port, "127.0.0.1");
        String oid = client.createObject("TEST_POLICY", data).toBlocking().value().getHeader("x-ddn-oid");
        assertArrayEquals(data, client.getObjectAsBytes(oid).toBlocking().value());
        assertEquals(200, client.isObjectExist(oid).toBlocking().value().statusCode());
        // updateObject throws at call time, before any Single exists, because assertThrows wraps
        // only the call itself.
        assertThrows(NotImplementedException.class, () -> client.updateObject(oid, "TEST_POLICY", data));
        assertEquals(200, client.deleteObject(oid).toBlocking().value().statusCode());
        // After the delete, the existence check still yields a response, now with status 404,
        // rather than an error.
        assertEquals(404, client.isObjectExist(oid).toBlocking().value().statusCode());
        // Reading a deleted object fails instead. toBlocking rethrows the failure inside a
        // RuntimeException, whose cause carries the message Not Found.
        assertEquals("Not Found", assertThrows(RuntimeException.class,
                () -> client.getObjectAsBytes(oid).toBlocking().value()).getCause().getMessage());
    }

    @Test
    public void callbackAndUnirestClients() throws Exception {
        // This client takes the core Vertx directly, with no Rx wrapper.
        DDNRestClient client = new DDNRestClient(vertx, port, "127.0.0.1");
        String oid = client.createObject("TEST_POLICY", data).toBlocking().value().getHeader("x-ddn-oid");
        assertArrayEquals(data, client.getObjectAsBytes(oid).toBlocking().value());
        assertEquals(200, client.isObjectExist(oid).toBlocking().value().statusCode());
        assertThrows(NotImplementedException.class, () -> client.updateObject(oid, "TEST_POLICY", data));
        assertEquals(200, client.deleteObject(oid).toBlocking().value().statusCode());
        assertEquals(404, client.isObjectExist(oid).toBlocking().value().statusCode());

        DDNRestfulClient restful = new DDNRestfulClient(port, "127.0.0.1");
        String id = restful.createObject("TEST_POLICY", data).toBlocking().value().getHeaders().getFirst("x-ddn-oid");
        // IOUtils.toByteArray reads the whole body into an array for the byte-for-byte comparison.
        assertArrayEquals(data, IOUtils.toByteArray(restful.getObject(id).toBlocking().value().getBody()));
        assertEquals(200, restful.isObjectExist(id).toBlocking().value().getStatus());
        assertThrows(NotImplementedException.class, () -> restful.updateObject(id, "TEST_POLICY", data));
        assertEquals(200, restful.deleteObject(id).toBlocking().value().getStatus());
        assertEquals(404, restful.isObjectExist(id).toBlocking().value().getStatus());
    }

    @Test
    public void unirestClientBypassesTheProxySetBefore() throws Exception {
        DDNRestfulClient restful = new DDNRestfulClient(port, "127.0.0.1");
        // Points the proxy at a port taken from Services.freePort. The 200 after bypassProxy shows
        // the request reached the object store directly.
        restful.setProxy("127.0.0.1", Services.freePort());
        restful.bypassProxy();
        assertEquals(200, restful.createObject("TEST_POLICY", data).toBlocking().value().getStatus());
    }
}
