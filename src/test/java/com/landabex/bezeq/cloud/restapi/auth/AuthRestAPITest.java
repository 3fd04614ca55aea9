/*
 * Starts an identity service and the AuthRestAPI verticle once for the class, then calls the auth
 * routes over HTTP and checks both the replies and what was written to the database, read back
 * with AQL queries. Setup order matters: the identity service listens on a free port, that port is
 * written into the auth section of the shared config, and only then is the verticle deployed with
 * that config. Tests cover registration, login, token validation with the posts it creates, login
 * through the identity service, password change, the admin route and the periodic database
 * connection check. The database is shared by every test, so each uses its own id numbers and
 * emails.
 */
package com.landabex.bezeq.cloud.restapi.auth;

import com.arangodb.entity.DatabaseEntity;
import com.landabex.bezeq.cloud.entities.user.User;
import com.landabex.bezeq.cloud.library.dataapi.DataAPI;
import com.landabex.bezeq.stubs.database.Aql;
import com.landabex.bezeq.stubs.database.Database;
import com.landabex.bezeq.stubs.identity.IdentityService;
import com.landabex.bezeq.tests.Services;
import com.landabex.bezeq.arangodb.driver.ArangoDBDriver;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;
import io.vertx.rxjava.core.Vertx;
import io.vertx.rxjava.core.buffer.Buffer;
import io.vertx.rxjava.ext.web.client.HttpRequest;
import io.vertx.rxjava.ext.web.client.HttpResponse;
import io.vertx.rxjava.ext.web.client.WebClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import rx.schedulers.TestScheduler;

import static org.junit.Assert.*;

/**
 * The auth service as the README starts it (settings from the database stand-in, the identity
 * service stand-in at the configured address), called over HTTP.
 */
@RunWith(VertxUnitRunner.class)
public class AuthRestAPITest {

    /**
     * Supplies the config and the database that every test in the class shares; a class rule has
     * to be a public static field.
     */
    @ClassRule
    public static Services services = new Services();

    private static Vertx vertx;
    private static WebClient client;
    private static int port;

    @BeforeClass
    public static void setUp(TestContext context) {
        vertx = Vertx.vertx();
        client = WebClient.create(vertx);
        // Port 0 lets the system pick a port, known only inside this callback, so the config
        // update and the deployment both happen here.
        IdentityService.start(vertx.getDelegate(), 0, context.asyncAssertSuccess(server -> {
            // Writes the identity service's real port into the auth section, which the verticle
            // reads when it starts.
            services.section("auth").put("bezeqAuthAPIPort", server.actualPort());
            // The port the auth verticle will listen on, read from the same section.
            port = services.port("auth");
            // asyncAssertSuccess makes setUp wait until deployment has finished before any test
            // runs.
            vertx.getDelegate().deployVerticle(AuthRestAPI.class.getName(),
                    new DeploymentOptions().setConfig(services.config), context.asyncAssertSuccess());
        }));
    }

    @AfterClass
    public static void tearDown(TestContext context) {
        // Closing the Vert.x instance undeploys the verticle and stops both servers.
        vertx.getDelegate().close(context.asyncAssertSuccess());
    }

    /** Registers a cloud owner through the auth service and returns its login reply's user (with jwtToken). */
    public static JsonObject registerAndLogin(WebClient client, int authPort, String idNumber, String email, String password) {
        // bezeqCustomerId is "C" plus the id number, so "100000011" gets the cloud key
        // "C100000011"; isParent true makes the user an owner.
        JsonObject user = new JsonObject().put("email", email).put("password", password)
                .put("bezeqIdNumber", idNumber).put("bezeqCustomerId", "C" + idNumber).put("isParent", true);
        // The registration reply is ignored; toBlocking waits for it so that the login finds the
        // user.
        client.post(authPort, "127.0.0.1", "/auth/register").rxSendJsonObject(new JsonObject().put("data", user))
                .toBlocking().value();
        // The same object is sent to login, which takes the email and password from it.
        return client.post(authPort, "127.0.0.1", "/auth/login").rxSendJsonObject(new JsonObject().put("data", user))
                .toBlocking().value().bodyAsJsonObject().getJsonObject("data").getJsonObject("user");
    }

    /**
     * Sends data wrapped as {"data": ...} with a 10 second timeout and a Bearer header only when a
     * token is given. It returns the raw response so that callers can check the HTTP status code
     * as well as the status field in the body.
     */
    private static HttpResponse<Buffer> call(HttpMethod method, String path, String token, JsonObject data) {
        HttpRequest<Buffer> request = client.request(method, port, "127.0.0.1", path).timeout(10_000);
        if (token != null) {
            request.putHeader("Authorization", "Bearer " + token);
        }
        return request.rxSendJsonObject(new JsonObject().put("data", data)).toBlocking().value();
    }

    private static JsonObject post(String path, JsonObject data) {
        return call(HttpMethod.POST, path, null, data).bodyAsJsonObject();
    }

    /**
     * Binds are name/value pairs in turn, e.g. ("k", "1", "c", "C1") gives {k: "1", c: "C1"}; an
     * odd count runs past the array. The store's monitor is held while the query runs, so it does
     * not run alongside other code that locks the same store.
     */
    private static List<Object> query(String aql, Object... binds) {
        Map<String, Object> bindVars = new HashMap<>();
        for (int i = 0; i < binds.length; i += 2) {
            bindVars.put((String) binds[i], binds[i + 1]);
        }
        synchronized (services.db.server.store) {
            Database db = services.db.server.store.db("bcloud");
            return Aql.execute(services.db.server.store, db, aql, bindVars);
        }
    }

    private static JsonObject login(String email, String password) {
        // Login is sent without a token, with the email and password only.
        return post("/auth/login", new JsonObject().put("email", email).put("password", password));
    }

    @Test
    public void registerCreatesTheUserWithCloudStorageAndRootCollections() {
        JsonObject user = new JsonObject().put("email", "reg@example.com").put("password", "pw")
                .put("bezeqIdNumber", "100000001").put("bezeqCustomerId", "C100").put("isParent", true);
        JsonObject reply = post("/auth/register", user);
        assertEquals("OWNER", reply.getJsonObject("data").getJsonObject("user").getString("type"));
        // Expects the user key, the cloud owner and the storage owner all to be the id number, and
        // three ROOT_FOLDER collections one containsA hop from the storage.
        assertEquals(new JsonArray().add("100000001").add("100000001").add("100000001").add(3), new JsonArray(query(
                "LET u = DOCUMENT('users', @k) LET s = DOCUMENT('storages', @k) RETURN [u._key, DOCUMENT('clouds', @c).ownerKey,"
                        + " s.ownerKey, LENGTH(FOR r IN 1 OUTBOUND s containsA FILTER r.type == 'ROOT_FOLDER' RETURN r)]",
                "k", "100000001", "c", "C100")).getJsonArray(0));

        // Same customer, a new id and isParent set to null: the register reply carries this
        // message.
        assertEquals("Unable to create a user", post("/auth/register", user.copy().put("bezeqIdNumber", "100000002")
                .putNull("isParent")).getString("message"));

        /* without the parent flag the user joins the customer's cloud as a child, and registered again keeps its
           one link to it; with no such cloud it is refused */
        JsonObject child = user.copy().put("bezeqIdNumber", "100000003").put("email", "child@example.com");
        // The key is removed rather than set to null, unlike the request above.
        child.remove("isParent");
        // First registration of the child; the reply is ignored because the second call for the
        // same user must still answer CHILD.
        post("/auth/register", child);
        assertEquals("CHILD", post("/auth/register", child).getJsonObject("data").getJsonObject("user").getString("type"));
        // After two registrations there is still exactly one childOf edge from this user.
        assertEquals(1, query("FOR c IN childOf FILTER c._from == 'users/100000003' RETURN c").size());
        assertEquals("Unable to create a user", post("/auth/register", child.put("bezeqIdNumber", "100000004")
                .put("bezeqCustomerId", "C404")).getString("message"));
    }

    @Test
    public void loginReturnsTheTokenAndTheUser() {
        JsonObject user = registerAndLogin(client, port, "100000011", "login@example.com", "pw");
        assertEquals("100000011", user.getString("key"));
        assertEquals("C100000011", user.getString("cloudKey"));
        assertNotNull(user.getString("jwtToken"));

        // A wrong password gets status 404 in the body with "User does not exist.".
        JsonObject wrong = login("login@example.com", "not-it");
        assertEquals(404, (int) wrong.getInteger("status"));
        assertEquals("User does not exist.", wrong.getString("message"));
    }

    @Test
    public void validTokenIsValidatedAndSuggestionsArePosted() {
        String token = registerAndLogin(client, port, "100000021", "token@example.com", "pw").getString("jwtToken");
        // Three ACTIVE IMAGE files owned by the user are inserted before validation, so that
        // validation can find them as new photos.
        query("FOR i IN 1..3 INSERT {_key: CONCAT('photo', i), ownerKey: @k, type: 'IMAGE', state: 'ACTIVE',"
                + " createdAt: DATE_NOW()} INTO files", "k", "100000021");

        // The token is sent with its "Bearer " prefix.
        JsonObject reply = post("/auth/validate/token", new JsonObject().put("token", "Bearer " + token));
        assertTrue(reply.getJsonObject("data").getBoolean("validate"));
        /* an owner without children is invited to add one; the new photos become an album suggestion */
        assertEquals(new JsonArray().add(new JsonArray().add("ALBUM-SUGGESTION").add(new JsonArray()
                .add(new JsonObject().put("_key", "photo1")).add(new JsonObject().put("_key", "photo2"))
                .add(new JsonObject().put("_key", "photo3")))).add(new JsonArray().add("INVITE-USER").add(new JsonArray())),
                new JsonArray(query("FOR p IN posts FILTER p.ownerKey == @k AND p.type IN ['INVITE-USER', 'ALBUM-SUGGESTION']"
                        + " SORT p.type RETURN [p.type, p.content]", "k", "100000021")));

        // A trailing "x" changes the token, so validate must be false.
        assertFalse(post("/auth/validate/token", new JsonObject().put("token", token + "x"))
                .getJsonObject("data").getBoolean("validate"));
    }

    @Test
    public void identityServiceUserIsLoggedInAndCreatedWhenNew() {
        // In these tokens the identity service reads an id number, a customer id and a role
        // separated by colons; an unknown user is created.
        JsonObject owner = post("/auth/validate/user", new JsonObject().put("token", "100000031:C31:parent"))
                .getJsonObject("data").getJsonObject("user");
        assertEquals("OWNER", owner.getString("type"));
        assertNotNull(owner.getString("jwtToken"));
        // The child of customer C31 can be created only because the owner call above already made
        // that customer's cloud.
        JsonObject child = post("/auth/validate/user", new JsonObject().put("token", "100000032:C31:child"))
                .getJsonObject("data").getJsonObject("user");
        assertEquals("CHILD", child.getString("type"));
        // A repeated owner login returns the cloud owner, and afterwards the owner has one
        // INVITE-USER post whose count is 1.
        JsonObject again = post("/auth/validate/user", new JsonObject().put("token", "100000031:C31:parent"))
                .getJsonObject("data").getJsonObject("user");
        assertEquals("100000031", again.getJsonObject("cloudOwner").getString("key"));
        assertEquals(new JsonArray().add(1), new JsonArray(query("FOR p IN posts FILTER p.ownerKey == @k"
                + " AND p.type == 'INVITE-USER' RETURN p.count", "k", "100000031")));

        // A token without those parts gets this message.
        assertEquals("Unable to validate token.", post("/auth/validate/user", new JsonObject().put("token", "nobody"))
                .getString("message"));
        /* a new child whose customer has no cloud can't be created */
        assertEquals(500, (int) post("/auth/validate/user", new JsonObject().put("token", "100000034:C34:child"))
                .getInteger("status"));
    }

    @Test
    public void changedPasswordLogsInAndTheOldOneNoLonger() {
        String token = registerAndLogin(client, port, "100000041", "change@example.com", "old").getString("jwtToken");
        JsonObject change = new JsonObject().put("old", "old").put("new", "new");
        // Without a token the route itself answers HTTP 401.
        assertEquals(401, call(HttpMethod.PUT, "/api/auth/password/change", null, change).statusCode());

        // With the token the body status is 200.
        assertEquals(200, (int) call(HttpMethod.PUT, "/api/auth/password/change", token, change)
                .bodyAsJsonObject().getInteger("status"));
        assertEquals("100000041", login("change@example.com", "new").getJsonObject("data").getJsonObject("user").getString("key"));
        assertEquals(404, (int) login("change@example.com", "old").getInteger("status"));
        // Repeating the change with "old" no longer matches the stored password and gets "Can't
        // verify user.".
        assertEquals("Can't verify user.", call(HttpMethod.PUT, "/api/auth/password/change", token, change)
                .bodyAsJsonObject().getString("message"));
    }

    @Test
    public void adminTokenIsAnsweredOnTheAdminRoute() {
        // The admin is inserted straight into users with its password already passed through
        // User.hashString, the form that login compares against.
        query("INSERT {_key: 'admin1', email: 'admin@example.com', password: @p, role: 'ADMIN', type: 'OPERATOR'} INTO users",
                "p", User.hashString("adminpw"));
        String admin = login("admin@example.com", "adminpw").getJsonObject("data").getJsonObject("user").getString("jwtToken");
        // The admin token goes both in the Authorization header and in the body.
        JsonObject reply = call(HttpMethod.POST, "/api/admin/auth/validate/token", admin, new JsonObject().put("token", admin))
                .bodyAsJsonObject().getJsonObject("data");
        assertTrue(reply.getBoolean("validate"));
        assertEquals("admin1", reply.getJsonObject("user").getString("key"));

        String user = registerAndLogin(client, port, "100000051", "notadmin@example.com", "pw").getString("jwtToken");
        // An owner's token on the admin route gets HTTP 403.
        assertEquals(403, call(HttpMethod.POST, "/api/admin/auth/validate/token", user, new JsonObject().put("token", user))
                .statusCode());
    }

    @Test
    public void connectionCheckGoesOnWhileTheDatabaseIsDown() throws Exception {
        // TestScheduler stands in for the computation scheduler, so timed work runs only when the
        // clock is advanced; the IO scheduler runs work at once on the calling thread.
        TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        AtomicInteger checks = new AtomicInteger();
        // Counts getDBInfo calls, one for each connection check.
        ArangoDBDriver down = new ArangoDBDriver() {
            @Override
            public DatabaseEntity getDBInfo() {
                checks.incrementAndGet();
                return super.getDBInfo();
            }
        };
        down.setHost("127.0.0.1");
        // Nothing listens on a free port, so every check fails.
        down.setPort(Services.freePort());
        down.setDbName("bcloud");
        down.connect();
        try {
            // The constructor runs the first check at once.
            new DataAPI(down, services.config.getJsonObject("database"));
            assertEquals(1, checks.get());
            // Ten simulated minutes give exactly one more check, so a failed check does not stop
            // the schedule.
            clock.advanceTimeBy(10, TimeUnit.MINUTES);
            assertEquals(2, checks.get());
        } finally {
            // Done in finally so that later tests get the normal schedulers even if an assertion
            // fails.
            RxJavaHooks.setOnComputationScheduler(null);
            RxJavaHooks.setOnIOScheduler(null);
            down.disconnect();
        }
    }
}
