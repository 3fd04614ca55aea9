package com.landabex.bezeq.stubs.objectstore;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerResponse;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the DDN object store that the DDN clients talk to: /cmd/put, /cmd/get, /cmd/delete
 * and /cmd/exists, each on GET and POST. put stores the request body (x-ddn-policy required) under a
 * new id sent back in the x-ddn-oid response header; the others take the id in the x-ddn-oid request
 * header and answer 404 for an unknown one. Objects are kept in memory, byte for byte.
 * Start: main(port), or start(vertx, port, done) in-process (port 0 picks a free one).
 */
public class ObjectStore {

    public static void main(String[] args) {
        start(Vertx.vertx(), Integer.parseInt(args[0]), started -> System.out.println(started.succeeded()
                ? "Object store stand-in on port " + started.result().actualPort() : started.cause()));
    }

    public static void start(Vertx vertx, int port, Handler<AsyncResult<HttpServer>> done) {
        Map<String, Buffer> objects = new ConcurrentHashMap<>();
        vertx.createHttpServer().requestHandler(req -> req.bodyHandler(body -> {
            HttpServerResponse res = req.response();
            String oid = req.getHeader("x-ddn-oid");
            Buffer stored = oid == null ? null : objects.get(oid);
            if (req.method() != HttpMethod.GET && req.method() != HttpMethod.POST) {
                res.setStatusCode(405).end();
            } else if (req.path().equals("/cmd/put")) {
                if (req.getHeader("x-ddn-policy") == null) {
                    res.setStatusCode(400).setStatusMessage("Missing x-ddn-policy").end();
                    return;
                }
                String id = UUID.randomUUID().toString().replace("-", "");
                objects.put(id, body);
                res.putHeader("x-ddn-oid", id).end();
            } else if (stored == null || !req.path().matches("/cmd/(get|delete|exists)")) {
                res.setStatusCode(404).end();
            } else if (req.path().equals("/cmd/get")) {
                res.putHeader("content-type", "application/octet-stream").end(stored);
            } else {
                if (req.path().equals("/cmd/delete")) {
                    objects.remove(oid);
                }
                res.end();
            }
        })).listen(port, done);
    }
}
