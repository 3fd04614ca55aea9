package com.landabex.bezeq.cloud.web.base;

import com.landabex.bezeq.tortaro.driver.TortaRoDriver;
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
 * Base verticle for web services. begin() loads configuration and sets up the server, router and
 * shared handlers, and subclasses add their routes and hooks. Startup completes only through
 * expose(), which calls serviceDidBegin or serviceBeginError.
 */
public abstract class BaseWebApplication<T extends BaseWebApplicationConfiguration>
        extends RestAPIRxVerticle {

    private static final int KB = 1024;
    /**
     * 1,048,576 bytes; the configured upload body limit is given in megabytes.
     */
    private static final int MB = (1024 * 1024);

    protected HttpServer server;
    protected Router router;

    protected Platform platform;

    protected MailClient emailClient;

    protected T restConf;

    /**
     * Stays null unless JWT support is switched on in the configuration.
     */
    protected JWTAuth authProvider = null;

    protected TortaRoDriver driver;

    @Override
    public void start(Future<Void> future) throws Exception {
        logger = new LoggerOperations(className());
        this.eb = new EventBusRxOperations(vertx, logger);
        serviceWillBegin();
        begin(future);
    }

    @Override
    public void stop(Future<Void> future) throws Exception {
        serviceWillEnd();
        end(future);
        serviceDidEnd(future);
    }

    /**
     * Order matters. restConf must be loaded before supportSSL and the setup methods read it.
     * Handlers run in the order they are registered, so CORS, session/JWT, body and static
     * handling precede every route added by defineRoutes. The driver is assigned before
     * defineRoutes so route code can use it.
     */
    @Override
    protected void begin(Future<Void> future) throws Exception {
        debug("begin: config = ", config());
        JsonObject json = config().getJsonObject("database");
        debug("begin: json = ", json);
        platform = new Platform(json);
        restConf = loadRestConfiguration();
        debug("begin: restConf = ", restConf);
        HttpServerOptions options = new HttpServerOptions();
        supportSSL(options);
        server = setupWebServer(options);
        router = setupRouter();
        setupCORS(router);
        setupSecurity(router);
        setupUploads(router);
        setupStaticAssets(router);
        driver = platform.db();
        defineRoutes(router); // abstract
    }

    @Override
    protected void end(Future<Void> future) throws Exception {

    }

    public T conf() {
        return restConf;
    }

    protected void registerService(String serviceName, String root, Future<Void> future) {
        entry("registerService");
        // In standalone mode discovery is skipped and the server listens directly; otherwise it
        // listens only after the record is published.
        if(platform.getDbConf().isStandalone()) {
            debug("registerService: only expose since this is standalone");
            serviceWillExpose();
            expose(future);
        } else {
            debug("registerService: register service.");
            // The record advertises the configured host, port and root; on publish failure the
            // error is only logged and expose is not called.
            ServiceDiscovery.create(vertx, discovery -> {
                // Publish the service
                Record record = HttpEndpoint.createRecord(serviceName, restConf.getHost(),
                        restConf.getPort(), root);
                discovery.publish(record, ar -> {
                    if (ar.succeeded()) {
                        Record publishedRecord = ar.result();
                        debug("registerService: register service name: ", publishedRecord.getName());
                        serviceWillExpose();
                        expose(future);
                    } else {
                        exception("registerService::Publish service " + serviceName + " failed:", ar.cause());
                    }
                });
            });
        }
        // Logged before the asynchronous publish finishes.
        exit("registerService");
    }

    protected abstract void serviceWillExpose();
    protected abstract void serviceDidExpose(Future<Void> future);
    protected abstract void serviceExposureError(Future<Void> future, Throwable error);

    /**
     * Listening is asynchronous. On failure both error hooks receive the same future; on success
     * the subclass hook runs before serviceDidBegin.
     */
    protected void expose(Future<Void> future) {
        entry("expose");
        final boolean isSupportSSL = restConf.getSsl().isSupportSSL();
        final int port = restConf.getPort();
        final String host = restConf.getHost();
        server.requestHandler(router::accept)
                .rxListen(port, host)
                .subscribe(new SingleSubscriber<HttpServer>() {

                    @Override
                    public void onError(Throwable error) {
                        // Called when fail to start to http server. There are many
                        // possible reasons such as when the port is occupied.
                        announcement("Bezeq " + serviceName() + " web application failed to start, error on host:" +
                                host + " and port:" + port + ", SSL: " + isSupportSSL + "!!!");
                        debug("web server failed cause: " + error);
                        error.printStackTrace();
                        // exit is logged inside the callbacks because rxListen returns before the
                        // outcome is known.
                        exit("expose");
                        serviceExposureError(future, error);
                        serviceBeginError(future, error);
                    }

                    @Override
                    public void onSuccess(HttpServer t) {
                        // Called when starts http server successfully.
                        announcement("Bezeq " + serviceName() + " web application started on host:" +
                                host + " and port:" + port + " (Actual port: " + t.actualPort() + "), SSL: " + isSupportSSL + "!");
                        exit("expose");
                        serviceDidExpose(future);
                        serviceDidBegin(future);
                    }
                });
    }

    @Override
    public String httpClientHost() {
        return null;
    }

    @Override
    public int httpClientPort() {
        return 0;
    }

    @Override
    public void uses() {

    }

    /**
     * The email doubles as the document key in "users", so each email maps to one key.
     */
    protected void createAdministrator(String email, String name, String password) {
        BaseUser admin = new BaseUser();
        admin.setKey(email);
        admin.setEmail(email);
        admin.setName(name);
        admin.setPassword(password);
        // Must follow setPassword so the hashed form is what gets inserted.
        admin.hashPassword();
        admin.setType("ADMIN");
        driver.insert("users", admin);
    }

    // abstract
    protected abstract String serviceName();
    // abstract
    protected abstract String servicePath();
    // abstract
    protected abstract T loadRestConfiguration();
    // abstract
    protected abstract void defineRoutes(Router router);

    /**
     * Plain concatenation with no separator added: servicePath "/svc" and uri "/items" give
     * "/svc/items".
     */
    protected String buildRoute(String uri) {
        return servicePath() + uri;
    }

    protected JWTAuth jwt() {
        return authProvider;
    }

    /**
     * Needs JWT support enabled, since jwt() is otherwise null. Any exception is logged and
     * rethrown unchanged; the token uses default JWTOptions.
     */
    protected String createToken(Principal principal) {
        entry("createToken: principal = ", principal);
        String token = null;
        try {
            JWTOptions options = new JWTOptions();
            token = jwt().generateToken(principal.toJsonObj(), options);
        } catch (Exception e) {
            exception("createToken::Exception:", e);
            throw e;
        }
        exit("createToken");
        return token;
    }

    protected TortaRoDriver getDBDriver() {
        return driver;
    }

    /**
     * success is called only when a record with exactly this name is found; a missing record or
     * failed lookup is only logged. Each call creates a new ServiceDiscovery.
     */
    protected void discoverServiceByName(String postServiceName, Handler<ServiceReference> success) {
        ServiceDiscovery.create(vertx, discovery -> {
            discovery.getRecord(r -> r.getName().equals(postServiceName), ar -> {
                if (ar.succeeded()) {
                    if (ar.result() != null) {
                        ServiceReference reference = discovery.getReference(ar.result());
                        success.handle(reference);
                    } else {
                        debug("serviceDidExpose: There is NO service name: '" + postServiceName + "'");
                    }
                } else {
                    debug("serviceDidExpose: Failed to lookup service name: '" + postServiceName + "'");
                }
            });
        });
    }

    private Router setupRouter() {
        Router router = Router.router(vertx);
        return router;
    }

    private void setupStaticAssets(Router router) {
        router.route().handler(StaticHandler.create().setWebRoot(restConf.getFilesystem().getWeb().getPath()));
    }

    private HttpServer setupWebServer(HttpServerOptions options) {
        HttpServer server = vertx.createHttpServer(options);
        return server;
    }

    private void setupUploads(Router router) {
        BodyHandler bodyHandler = BodyHandler.create();
        // Uploads go to the relative "uploads" directory and are deleted when the request ends. A
        // limit of 5 allows 5,242,880 bytes.
        router.route().handler(bodyHandler
                .setUploadsDirectory("uploads")
                .setDeleteUploadedFilesOnEnd(true)
                .setBodyLimit(restConf.getFilesystem().getUploads().getBodyLimit() * MB));
    }

    private void setupSecurity(Router router) {
        // The cookie handler is registered before the session handler, which reads the session
        // cookie.
        router.route().handler(CookieHandler.create());
        router.route().handler(SessionHandler.create(LocalSessionStore.create(vertx))
                .setCookieSecureFlag(true));
        if (restConf.getJwt().isSupportJwt()) {
            KeyStoreOptions keyStore = new KeyStoreOptions()
                    .setType(restConf.getJwt().getKeyStoreType())
                    .setPath(restConf.getJwt().getKeyStorePath())
                    .setPassword(restConf.getJwt().getKeyStorePassword());
            JWTAuthOptions conf = new JWTAuthOptions();
            conf.setKeyStore(keyStore);
            authProvider = JWTAuth.create(vertx, conf);
            router.route().handler(UserSessionHandler.create(authProvider));
            router.route("/api/*").handler(JWTAuthHandler.create(authProvider));
        }
    }

    private void supportSSL(HttpServerOptions options) {
        // Keystore options are always set but take effect only when SSL is on. ALPN is off, so
        // HTTP/2 cannot be negotiated over TLS.
        options.setLogActivity(true)
                .setUseAlpn(false)
                .setSsl(restConf.getSsl().isSupportSSL())
                .setKeyStoreOptions(new JksOptions()
                        .setPath(restConf.getSsl().getKeystorePath())
                        .setPassword(restConf.getSsl().getPassword()));
    }

    private void setupCORS(Router router) {
        // Accepts any origin, with only the listed methods and request headers allowed.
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
                .allowedHeader("Accept")
        );
    }

    protected RestAPIRequest getRequest(RoutingContext ctx) {
        RestAPIRequest request = new RestAPIRequest();
        // GET and DELETE bodies are ignored; they, and a null JSON body, yield an empty
        // RestAPIRequest.
        if(ctx.request().method() != HttpMethod.GET && ctx.request().method() != HttpMethod.DELETE) {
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
        // Requires an authenticated user on the context, since ctx.user() is read without a check.
        // The principal JSON must decode into User.
        JsonObject userData = ctx.user().principal();
        User user = Json.decodeValue(userData.toString(), User.class);
        return user;
    }

    protected Principal getPrincipal(RoutingContext ctx) {
        JsonObject userData = ctx.user().principal();
        Principal principal = new Principal(userData);
        return principal;
    }

}
