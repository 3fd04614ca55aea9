/*
 * Builds a Vert.x web server whose routing, security and static serving are driven by a service
 * configuration, leaving routes and lifecycle hooks to subclasses. start sets up logging and
 * event-bus helpers, runs serviceWillBegin, then begin. begin reads the platform from the
 * "database" config entry, loads the subclass configuration, creates the server and router,
 * attaches the shared handlers, fetches the database driver and finally calls defineRoutes. The
 * server starts listening only when a subclass calls expose, directly or through registerService.
 * expose then settles the start future through the subclass's exposure and begin hooks.
 */
package com.landabex.bezeq.cloud.web.base;

import com.landabex.bezeq.arangodb.driver.ArangoDBDriver;
import com.landabex.bezeq.cloud.base.operations.EventBusRxOperations;
import com.landabex.bezeq.cloud.base.operations.LoggerOperations;
import com.landabex.bezeq.cloud.entities.user.BaseUser;
import com.landabex.bezeq.cloud.entities.user.Principal;
import com.landabex.bezeq.cloud.entities.user.User;
import com.landabex.bezeq.cloud.library.commons.components.impl.RestAPIRxVerticle;
import com.landabex.bezeq.cloud.library.commons.platform.Platform;
import com.landabex.bezeq.cloud.library.commons.protocol.RestAPIRequest;
import com.landabex.bezeq.cloud.web.base.configuration.BaseWebApplicationConfiguration;

import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.JksOptions;
import io.vertx.ext.auth.KeyStoreOptions;
import io.vertx.ext.auth.jwt.JWTAuthOptions;
import io.vertx.ext.auth.jwt.JWTOptions;
import io.vertx.rxjava.core.http.HttpServer;
import io.vertx.rxjava.core.http.HttpServerResponse;
import io.vertx.rxjava.ext.auth.jwt.JWTAuth;
import io.vertx.rxjava.ext.mail.MailClient;
import io.vertx.rxjava.ext.web.Router;
import io.vertx.rxjava.ext.web.RoutingContext;
import io.vertx.rxjava.ext.web.handler.BodyHandler;
import io.vertx.rxjava.ext.web.handler.CookieHandler;
import io.vertx.rxjava.ext.web.handler.CorsHandler;
import io.vertx.rxjava.ext.web.handler.JWTAuthHandler;
import io.vertx.rxjava.ext.web.handler.SessionHandler;
import io.vertx.rxjava.ext.web.handler.StaticHandler;
import io.vertx.rxjava.ext.web.handler.UserSessionHandler;
import io.vertx.rxjava.ext.web.sstore.LocalSessionStore;
import io.vertx.rxjava.servicediscovery.ServiceDiscovery;
import io.vertx.rxjava.servicediscovery.ServiceReference;
import io.vertx.rxjava.servicediscovery.types.HttpEndpoint;
import io.vertx.servicediscovery.Record;

import rx.SingleSubscriber;

/**
 * T is the concrete configuration type returned by loadRestConfiguration; it is kept in restConf
 * and read back through conf().
 */
public abstract class BaseWebApplication <T extends BaseWebApplicationConfiguration> extends RestAPIRxVerticle {
    private static final int KB = 1024;
    /**
     * 1024 * 1024 = 1048576 bytes, used to turn the configured upload limit in megabytes into
     * bytes.
     */
    private static final int MB = 1024 * KB;

    protected HttpServer server;
    protected Router router = null;
    /**
     * Stays null unless JWT support is switched on in the configuration; jwt() and createToken
     * rely on it being set.
     */
    protected JWTAuth authProvider = null;
    protected ArangoDBDriver driver = null;
    protected MailClient emailClient;
    protected Platform platform;
    protected T restConf;

    //
    //  Required methods
    //
    @Override
    public void start(Future<Void> future) throws Exception {
        logger = new LoggerOperations(className());
        eb = new EventBusRxOperations(vertx, logger);

        serviceWillBegin();
        // The base begin never completes the future; completion is left to serviceDidBegin or
        // serviceBeginError, reached through expose.
        begin(future);
    }

    @Override
    public void stop(Future<Void> future) throws Exception {
        serviceWillEnd();
        end(future);
        // The same future passes through end and serviceDidEnd; the base end does nothing, so the
        // subclass's serviceDidEnd decides how stopping completes.
        serviceDidEnd(future);
    }

    @Override
    protected void begin(Future<Void> future) throws Exception {
        debug("begin: config = ", config());
        JsonObject json = config().getJsonObject("database");
        debug("begin: json = ", json);
        // The platform must exist before loadRestConfiguration, because subclasses read their
        // service configuration from it.
        this.platform = new Platform(json);
        this.restConf = this.loadRestConfiguration();
        debug("begin: restConf = ", this.restConf);

        HttpServerOptions options = new HttpServerOptions();

        // SSL settings go into the options before the server is created, since the options are
        // handed over at creation.
        this.supportSSL(options);
        this.server = this.setupWebServer(options);

        // Handlers run in the order they are attached: CORS, cookie/session/JWT, body parsing,
        // static files, then the subclass's routes from defineRoutes.
        this.router = this.setupRouter();
        this.setupCORS(this.router);
        this.setupSecurity(this.router);
        this.setupUploads(this.router);
        this.setupStaticAssets(this.router);

        // The driver is set before defineRoutes, so subclasses can already use getDBDriver while
        // defining routes.
        this.driver = this.platform.db();

        this.defineRoutes(this.router);
    }

    public T conf() {
        return this.restConf;
    }

    protected void registerService(String serviceName, String root, Future<Void> future) {
        entry("registerService");

        // In standalone mode, service discovery is skipped and the server is exposed straight
        // away.
        if (this.platform.getDbConf().isStandalone()) {
            debug("registerService: only expose since this is standalone");
            serviceWillExpose();
            expose(future);
        } else {
            debug("registerService: register service.");
            // A new discovery instance is created on each call and is not closed here.
            ServiceDiscovery.create(vertx, discovery -> {
                Record record = HttpEndpoint.createRecord(
                        serviceName,
                        this.restConf.getHost(),
                        this.restConf.getPort(),
                        root);

                // expose runs only after the record is published. When publishing fails, the error
                // is logged and handed to serviceBeginError, and expose is not called.
                discovery.publish(record, ar -> {
                    if (ar.succeeded()) {
                        Record publishedRecord = ar.result();

                        debug("registerService: register service name: ", publishedRecord.getName());

                        serviceWillExpose();
                        expose(future);
                    } else {
                        exception("registerService::Publish service " + serviceName + " failed:", ar.cause());
                        serviceBeginError(future, ar.cause());
                    }
                });
            });
        }

        // In the discovery branch, this exit is logged before publishing completes, so it comes
        // before any expose call.
        exit("registerService");
    }

    protected abstract void serviceWillExpose();

    protected abstract void serviceDidExpose(Future<Void> future);

    protected abstract void serviceExposureError(Future<Void> future, Throwable e);

    protected void expose(Future<Void> future) {
        entry("expose");

        // These values are captured once so both result callbacks report the same host, port and
        // SSL flag.
        final boolean isSupportSSL = this.restConf.getSsl().isSupportSSL();
        final int port = this.restConf.getPort();
        final String host = this.restConf.getHost();

        // Every request is passed to the router. Success and failure each call two hooks: first
        // the exposure-specific one, then the begin-level one that settles the start future.
        this.server.requestHandler(router::accept)
                .rxListen(port, host)
                .subscribe(new SingleSubscriber<HttpServer>() {
                    @Override
                    public void onError(Throwable error) {
                        announcement("Bezeq " + serviceName() + " web application failed to start, error on host:" + host + " and port:" + port + ", SSL: " + isSupportSSL + "!!!");
                        debug("web server failed cause: " + error);
                        error.printStackTrace();

                        exit("expose");
                        serviceExposureError(future, error);
                        serviceBeginError(future, error);
                    }

                    @Override
                    public void onSuccess(HttpServer t) {
                        // actualPort can differ from the configured port: with port 0, the system
                        // picks a free port, and that port is reported here.
                        announcement("Bezeq " + serviceName() + " web application started on host:" + host + " and port:" + port + " (Actual port: " + t.actualPort() + "), SSL: " + isSupportSSL + "!");
                        exit("expose");
                        serviceDidExpose(future);
                        serviceDidBegin(future);
                    }
                });

    }

    //
    //  Required abstract methods
    //
    protected abstract String serviceName();

    protected abstract String servicePath();

    protected abstract T loadRestConfiguration();

    protected abstract void defineRoutes(Router router);


    //
    //  Optional methods
    //
    @Override
    public void uses() {
        // NOP
    }

    @Override
    protected void end(Future<Void> future) throws Exception {
        // NOP
    }

    //
    //  Protected methods
    //
    @Override
    public String httpClientHost() {
        // This base class supplies no outgoing HTTP client host or port.
        return null;
    }

    @Override
    public int httpClientPort() {
        return 0;
    }

    protected void createAdministrator(String email, String name, String password) {
        // The email is used both as the document key and as the email field, and the password is
        // hashed before the user is inserted into "users".
        BaseUser admin = new BaseUser();
        admin.setKey(email);
        admin.setEmail(email);
        admin.setName(name);
        admin.setPassword(password);
        admin.hashPassword();
        admin.setType("ADMIN");
        this.driver.insert("users", admin);
    }

    protected String buildRoute(String uri) {
        // Plain concatenation with no separator added: servicePath "/webapp" and uri "/items" give
        // "/webapp/items".
        return this.servicePath() + uri;
    }

    protected JWTAuth jwt() {
        return this.authProvider;
    }

    /**
     * Any exception raised while generating the token is logged and rethrown unchanged; with JWT
     * support off, jwt() is null and the call fails this way.
     */
    protected String createToken(Principal principal) {
        entry("createToken: principal = ", principal);

        String token = null;

        try {
            // The token expires after the configured JWT expiration interval, in minutes.
            JWTOptions options = new JWTOptions();
            // The interval is in minutes, so a configured 60 yields a token that is valid for one
            // hour.
            options.setExpiresInMinutes(this.restConf.getJwt().getExpirationInterval());
            token = jwt().generateToken(
                    principal.toJsonObj(),
                    options);
        } catch (Exception e) {
            exception("createToken::Exception:", e);
            throw e;
        }

        exit("createToken: return token = ", token);

        return token;
    }

    protected ArangoDBDriver getDBDriver() {
        return this.driver;
    }

    /**
     * success is called only when a record with this exact name is found. Not-found and lookup
     * failures are only logged, and the handler is never called. A new discovery instance is
     * created on each call, and closed when no reference is handed out.
     */
    protected void discoverServiceByName(String postServiceName, Handler<ServiceReference> success) {
        ServiceDiscovery.create(vertx, discovery -> {
            // Records are matched by exact, case-sensitive name equality.
            discovery.getRecord(r -> r.getName().equals(postServiceName), ar -> {
                if (ar.succeeded()) {
                    if (ar.result() != null) {
                        // Retrieve the service reference
                        ServiceReference reference = discovery.getReference(ar.result());
                        // Hand the reference to the caller
                        success.handle(reference);
                    } else { // If not found
                        debug("serviceDidExpose: There is NO service name: '" + postServiceName + "'");
                        discovery.close();
                    }
                } else { // If the lookup failed
                    debug("serviceDidExpose: Failed to lookup service name: '" + postServiceName + "'");
                    discovery.close();
                }
            });
        });
    }

    private Router setupRouter() {
        Router router = Router.router(vertx);

        return router;
    }

    private void setupStaticAssets(Router router) {
        // Applies to every path and serves files from the configured web directory.
        router.route().handler(StaticHandler.create().setWebRoot(this.restConf.getFilesystem().getWeb().getPath()));
    }

    private HttpServer setupWebServer(HttpServerOptions options) {
        HttpServer server = vertx.createHttpServer(options);

        return server;
    }

    private void setupUploads(Router router) {
        BodyHandler bodyHandler = BodyHandler.create();

        // Uploaded files go to the relative "uploads" directory and are deleted when the request
        // ends. A configured limit of 10 gives 10 * 1048576 = 10485760 bytes.
        router.route().handler(bodyHandler
                .setUploadsDirectory("uploads")
                .setDeleteUploadedFilesOnEnd(true)
                .setBodyLimit(this.restConf.getFilesystem().getUploads().getBodyLimit() * MB));
    }

    private void setupSecurity(Router router) {
        // The cookie handler comes before the session handler, and the secure flag means browsers
        // return the session cookie only over HTTPS.
        router.route().handler(CookieHandler.create());
        router.route().handler(SessionHandler.create(LocalSessionStore.create(vertx)).setCookieSecureFlag(true));

        // The key store type, path and password all come from the JWT section of the
        // configuration.
        if (this.restConf.getJwt().isSupportJwt()) {
            KeyStoreOptions keyStore  = new KeyStoreOptions()
                    .setType(this.restConf.getJwt().getKeyStoreType())
                    .setPath(this.restConf.getJwt().getKeyStorePath())
                    .setPassword(this.restConf.getJwt().getKeyStorePassword());

            JWTAuthOptions conf = new JWTAuthOptions();
            conf.setKeyStore(keyStore);
            this.authProvider = JWTAuth.create(vertx, conf);
            // UserSessionHandler stores the authenticated user in the session. The JWT check
            // guards only paths under /api/, so other paths pass without a token.
            router.route().handler(UserSessionHandler.create(this.authProvider));
            router.route("/api/*").handler(JWTAuthHandler.create(this.authProvider));
        }
    }

    private void supportSSL(HttpServerOptions options) {
        // The JKS key store is configured even when SSL is off, but it is only used when setSsl
        // receives true. With ALPN disabled, no protocol negotiation takes place during the TLS
        // handshake.
        options.setLogActivity(true)
                .setUseAlpn(false)
                .setSsl(this.restConf.getSsl().isSupportSSL())
                .setKeyStoreOptions(new JksOptions()
                        .setPath(this.restConf.getSsl().getKeystorePath())
                        .setPassword(this.restConf.getSsl().getPassword()));

    }

    private void setupCORS(Router router) {
        // Accepts any origin, allowing only the listed methods and request headers.
        router.route().handler(CorsHandler.create("*")
                .allowedMethod(HttpMethod.GET)
                .allowedMethod(HttpMethod.POST)
                .allowedMethod(HttpMethod.DELETE)
                .allowedMethod(HttpMethod.PUT)
                .allowedMethod(HttpMethod.OPTIONS)
                .allowedHeader("X-Requested-With")
                .allowedHeader("Authorization")
                .allowedHeader("Content-Type")
                .allowedHeader("Content-Disposition")
                .allowedHeader("Origin")
                .allowedHeader("Access-Control-Request-Method")
                .allowedHeader("Access-Control-Request-Headers")
                .allowedHeader("Access-Control-Allow-Origin")
                .allowedHeader("Accept")
        );
    }

    protected RestAPIRequest getRequest(RoutingContext ctx) {
        RestAPIRequest request = new RestAPIRequest();

        // Only methods other than GET and DELETE have their body read; a missing body leaves the
        // empty request created above.
        if ((ctx.request().method() != HttpMethod.GET) &&
                (ctx.request().method() != HttpMethod.DELETE)) {
            JsonObject data = ctx.getBodyAsJson();

            debug("getRequest: data = ", data);

            if (data != null) {
                request = new RestAPIRequest(data);
            }
        }

        return request;
    }

    protected HttpServerResponse createResponse(RoutingContext context) {
        HttpServerResponse response = context.response();

        return response;
    }

    protected User getSessionUser(RoutingContext ctx) {
        // Expects an authenticated user on the context, for example one set by the JWT handler on
        // /api/ paths. Its principal JSON is decoded into a User.
        JsonObject userData = ctx.user().principal();
        User user = Json.decodeValue(userData.toString(), User.class);

        return user;
    }

    protected Principal getPrincipal(RoutingContext ctx) {
        JsonObject userData = ctx.user().principal();
        // Wraps the same principal JSON that getSessionUser decodes.
        Principal principal = new Principal(userData);

        return principal;
    }
}
