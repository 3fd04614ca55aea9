package com.landabex.bezeq.stubs.identity;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonObject;

/**
 * Stand-in for the identity validation service that POST /auth/validate/user asks: a sign-in
 * service taking {"data": {"token": ...}} on POST /validation and answering {status, message,
 * data.user}. The user is read from the token "idNumber:customerId:parent|child": bezeqIdNumber =
 * idNumber, bezeqCustomerId = customerId, parent = (third part is "parent"), email =
 * "idNumber@identity.test", phone = "05" + idNumber, password and ppToken null. Any other token
 * is refused with status 401 and no user.
 * Start: main(port), or start(vertx, port, done) in-process (port 0 picks a free one).
 */
public class IdentityService {

    public static void main(String[] args) {
        start(Vertx.vertx(), Integer.parseInt(args[0]), started -> System.out.println(started.succeeded()
                ? "Identity service stand-in on port " + started.result().actualPort() : started.cause()));
    }

    public static void start(Vertx vertx, int port, Handler<AsyncResult<HttpServer>> done) {
        vertx.createHttpServer().requestHandler(req -> req.bodyHandler(body -> {
            if (!req.path().equals("/validation")) {
                req.response().setStatusCode(404).end();
                return;
            }
            JsonObject data = body.length() == 0 ? null : body.toJsonObject().getJsonObject("data");
            String[] parts = data == null ? new String[0] : data.getString("token", "").split(":");
            JsonObject answer = new JsonObject().put("data", new JsonObject());
            if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty()) {
                answer.put("status", 401).put("message", "Invalid token");
            } else {
                answer.put("status", 200).put("message", "OK").getJsonObject("data").put("user", new JsonObject()
                        .put("bezeqIdNumber", parts[0]).put("bezeqCustomerId", parts[1])
                        .put("parent", parts[2].equals("parent")).put("email", parts[0] + "@identity.test")
                        .put("phone", "05" + parts[0]).putNull("password").putNull("ppToken"));
            }
            req.response().putHeader("content-type", "application/json").end(answer.encode());
        })).listen(port, done);
    }
}
