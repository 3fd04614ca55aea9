/*
 * Runs a Vert.x REST service: start creates the logger and event-bus helper, then begin loads the
 * "database" and REST configuration, builds the HTTP server and router, installs shared handlers
 * and role-guarded paths, and hands the router to the subclass's defineRoutes. A subclass
 * publishes the endpoint through registerService, which leads to expose; expose binds the server
 * and reports the outcome through the abstract hooks on the same future. Fields set in begin
 * (server, router, authProvider, driver, platform, restConf) are read later by every helper, so
 * begin must run before any of them. Request helpers turn a RoutingContext into a request object,
 * a response or the caller's identity.
 */
package com.landabex.bezeq.cloud.web.base;

import com.google.common.collect.Sets;
import com.landabex.bezeq.arangodb.driver.ArangoDBDriver;
import com.landabex.bezeq.cloud.base.operations.EventBusRxOperations;
import com.landabex.bezeq.cloud.base.operations.LoggerOperations;
import com.landabex.bezeq.cloud.entities.user.BaseUser;
import com.landabex.bezeq.cloud.entities.user.Principal;
import com.landabex.bezeq.cloud.entities.user.User;
import com.landabex.bezeq.cloud.library.commons.components.impl.RestAPIRxVerticle;
import com.landabex.bezeq.cloud.library.commons.platform.Platform;
import com.landabex.bezeq.cloud.library.commons.protocol.RestAPIRequest;
import com.landabex.bezeq.cloud.web.base.configuration.BaseRestAPIConfiguration;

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
import io.vertx.rxjava.ext.web.handler.AuthHandler;
import io.vertx.rxjava.ext.web.handler.BodyHandler;
import io.vertx.rxjava.ext.web.handler.CookieHandler;
import io.vertx.rxjava.ext.web.handler.CorsHandler;
import io.vertx.rxjava.ext.web.handler.JWTAuthHandler;
import io.vertx.rxjava.ext.web.handler.RedirectAuthHandler;
import io.vertx.rxjava.ext.web.handler.SessionHandler;
import io.vertx.rxjava.ext.web.handler.StaticHandler;
import io.vertx.rxjava.ext.web.handler.UserSessionHandler;
import io.vertx.rxjava.ext.web.sstore.LocalSessionStore;
import io.vertx.rxjava.servicediscovery.ServiceDiscovery;
import io.vertx.rxjava.servicediscovery.ServiceReference;
import io.vertx.rxjava.servicediscovery.types.HttpEndpoint;
import io.vertx.servicediscovery.Record;

import rx.SingleSubscriber;

public abstract class BaseRxRestAPI<T extends BaseRestAPIConfiguration> extends RestAPIRxVerticle {

  private static final int KB = 1024;
  /**
   * 1024 * 1024 = 1048576, so a configured upload limit of 10 becomes 10485760 bytes.
   */
  private static final int MB = KB * KB;

  protected HttpServer server;
  protected Router router;
  protected JWTAuth authProvider = null;
  protected ArangoDBDriver driver;
  protected Platform platform;
  protected T restConf;
  protected MailClient emailClient;

  @Override
  public void start(Future<Void> future) throws Exception {
    // Logger and event-bus helper are created first because the hooks and begin log through them.
    logger = new LoggerOperations(className());
    eb = new EventBusRxOperations(vertx, logger);
    serviceWillBegin();
    begin(future);
  }

  @Override
  public void stop(Future<Void> future) throws Exception {
    // Teardown order is fixed: the will-end hook, then end (empty here), then the did-end hook
    // with the same future.
    serviceWillEnd();
    end(future);
    serviceDidEnd(future);
  }

  @Override
  protected void begin(Future<Void> future) throws Exception {

    // begin never completes the future itself; completion comes later from expose, through
    // serviceDidBegin or serviceBeginError.
    debug("begin: config = ", config());
    JsonObject json = config().getJsonObject("database");
    debug("begin: json = ", json);
    platform = new Platform(json);
    // The subclass loader runs here, after platform exists but before the server and router do, so
    // it must not depend on either.
    restConf = loadRestConfiguration();
    debug("begin: restConf = ", restConf);

    HttpServerOptions options = new HttpServerOptions();
    options.setTcpKeepAlive(true);
    options.setLogActivity(true);

    // SSL and keystore settings must go on the options before the server is created, since
    // createHttpServer takes the options as they stand.
    supportSSL(options);

    server = setupWebServer(options);

    // Setup router context.
    router = setupRouter();

    // Vert.x runs route handlers in the order they are added, so CORS, cookies, sessions, JWT,
    // body parsing and static files all act before the role checks and the subclass routes below.
    setupCORS(router);
    // Also sets authProvider when JWT is enabled; jwt() below returns null until this has run.
    setupSecurity(router);
    setupUploads(router);
    setupStaticAssets(router);

    // Setup database configuration.
    driver = platform.db();

    // Setup user authentication & authorization.
    if (restConf.getJwt().isSupportJwt()) {

      // Each guarded path gets its own auth handler; getDelegate switches to the core Route so the
      // core handler from BaseRestAPI.anyRole can follow it. The roles listed for each path can
      // enter it.
      AuthHandler geustAuthHandler = RedirectAuthHandler.create(jwt());
      router.route("/guest/*").handler(geustAuthHandler).getDelegate()
          .handler(BaseRestAPI.anyRole(Sets.newHashSet("GUEST", "USER", "SUPPORT", "ADMIN")));

      AuthHandler partnerAuthHandler = RedirectAuthHandler.create(jwt());
      router.route("/api/partner/*").handler(partnerAuthHandler).getDelegate()
          .handler(BaseRestAPI.anyRole(Sets.newHashSet("PARTNER", "SUPPORT", "ADMIN")));

      AuthHandler supportAuthHandler = RedirectAuthHandler.create(jwt());
      router.route("/api/support/*").handler(supportAuthHandler).getDelegate()
          .handler(BaseRestAPI.anyRole(Sets.newHashSet("SUPPORT", "ADMIN")));

      AuthHandler adminAuthHandler = RedirectAuthHandler.create(jwt());
      // The admin path is guarded only by the authority set on the handler, with no separate role
      // handler after it.
      adminAuthHandler.addAuthorities(Sets.newHashSet("ADMIN"));
      router.route("/api/admin/*").handler(adminAuthHandler);
    }

    // Setup main routes and begin handling requests.
    router.get("/").handler(ctx -> ctx.response().end("Service is up and running!"));
    // Subclass routes are added last, so every shared handler above runs before them.
    defineRoutes(router);

  }

  @Override
  protected void end(Future<Void> future) throws Exception {
  }

  public T conf() {
    return restConf;
  }

  protected void registerService(String serviceName, String root, Future<Void> future) {

    entry("registerService");
    // A standalone database configuration skips service discovery and exposes directly. Otherwise
    // exposure happens only after a successful publish. A failed publish is logged and handed to
    // serviceBeginError, and expose is not called.
    if (platform.getDbConf().isStandalone()) {

      debug("registerService: only expose since this is standalone");
      serviceWillExpose();
      expose(future);
    } else {

      debug("registerService: register service.");
      ServiceDiscovery.create(vertx, discovery -> {

        // The record carries the configured host and port plus the given root as the endpoint's
        // base path.
        Record record =
            HttpEndpoint.createRecord(serviceName, restConf.getHost(), restConf.getPort(), root);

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
    // Logged right after the publish is started, not after it completes.
    exit("registerService");
  }

  protected abstract void serviceWillExpose();

  protected abstract void serviceDidExpose(Future<Void> future);

  protected abstract void serviceExposureError(Future<Void> future, Throwable error);

  protected void expose(Future<Void> future) {

    entry("expose");
    final boolean isSupportSSL = restConf.getSsl().isSupportSSL();
    final int port = restConf.getPort();
    final String host = restConf.getHost();

    // The router receives every request on the bound server. When the configured port is 0, the OS
    // picks a free one, which is why onSuccess logs actualPort separately.
    server.requestHandler(router::accept).rxListen(port, host)
        .subscribe(new SingleSubscriber<HttpServer>() {

          @Override
          public void onError(Throwable error) {

            announcement("Acme " + serviceName() + " rest api service failed to start, error on host:" + host
                + " and port:" + port + ", SSL: " + isSupportSSL + "!!!");
            debug("web server failed cause: " + error);
            error.printStackTrace();
            exit("expose");
            // Both failure hooks get the same future, exposure-specific first and then the general
            // begin-error hook.
            serviceExposureError(future, error);
            serviceBeginError(future, error);
          }

          @Override
          public void onSuccess(HttpServer httpServer) {

            announcement("Acme " + serviceName() + " rest api service started on host:" + host + " and port:"
                + port + " (Actual port: " + httpServer.actualPort() + ")" + ", SSL: " + isSupportSSL + "!");
            exit("expose");
            // On success the exposure hook runs before serviceDidBegin, both with the same future.
            serviceDidExpose(future);
            serviceDidBegin(future);
          }
        });
  }

  @Override
  public String httpClientHost() {
    // Overrides return null and 0 for the HTTP client endpoint.
    return null;
  }

  @Override
  public int httpClientPort() {
    return 0;
  }

  @Override
  public void uses() {
  }

  protected void createAdministrator(String email, String name, String password) {

    BaseUser admin = new BaseUser();
    // The email doubles as the document key in the "users" collection.
    admin.setKey(email);
    admin.setEmail(email);
    admin.setName(name);
    admin.setPassword(password);
    // Called after setPassword so it acts on the plain password just set.
    admin.hashPassword();
    admin.setType("ADMIN");

    driver.insert("users", admin);
  }

  protected abstract String serviceName();

  protected abstract String servicePath();

  protected abstract T loadRestConfiguration();

  protected abstract void defineRoutes(Router router);

  protected String buildRoute(String uri) {
    // Plain concatenation with no slash handling: "/orders" + "/list" gives "/orders/list".
    return servicePath() + uri;
  }

  protected JWTAuth jwt() {
    return authProvider;
  }

  protected String createToken(Principal principal) {
    entry("createToken: principal = ", principal);
    String token = null;
    try {
      JWTOptions options = new JWTOptions();
      // Token lifetime comes from the JWT configuration, in minutes.
      options.setExpiresInMinutes(restConf.getJwt().getExpirationInterval());
      token = jwt().generateToken(principal.toJsonObj(), options);
    } catch (Exception e) {
      exception("createToken::Exception:", e);
      // The error is logged and rethrown, so callers still see it.
      throw e;
    }
    exit("createToken: return token = ", token);
    return token;
  }

  protected ArangoDBDriver getDBDriver() {
    return driver;
  }

  /**
   * Discover a named service with it's record name and retrieve it's reference once ready.
   * 
   * @param postServiceName name of the service record to look up.
   * @param success handler receiving the service reference when the record is found.
   */
  protected void discoverServiceByName(String postServiceName, Handler<ServiceReference> success) {

    ServiceDiscovery.create(vertx, discovery -> {

      // The first record whose name equals the given name is used. When the lookup fails or finds
      // nothing, the discovery is closed and the handler is never called; on success it stays open
      // to back the returned reference.
      discovery.getRecord(r -> r.getName().equals(postServiceName), ar -> {

        if (ar.succeeded()) {

          if (ar.result() != null) {

            ServiceReference reference = discovery.getReference(ar.result());
            success.handle(reference);
          } else {
            debug("serviceDidExpose: " + "There is NO service name: '" + postServiceName + "'");
            discovery.close();
          }
        } else {
          debug("serviceDidExpose: " + "Failed to lookup service name: '" + postServiceName + "'");
          discovery.close();
        }
      });
    });
  }

  // ----------------------- Private Methods --------------------------

  private Router setupRouter() {
    Router router = Router.router(vertx);
    return router;
  }

  private void setupStaticAssets(Router router) {
    router.route("/web/*").produces("*/*").handler(StaticHandler.create()
        .setWebRoot(restConf.getFilesystem().getWeb().getPath()).setIndexPage("index.html")
        .setCachingEnabled(true).setEnableFSTuning(true).setEnableRangeSupport(true));
  }

  private HttpServer setupWebServer(HttpServerOptions options) {

    HttpServer server = vertx.createHttpServer(options);
    return server;
  }

  private void setupUploads(Router router) {
    BodyHandler bodyHandler = BodyHandler.create();
    // Matches every path. Uploaded files go to the relative "uploads" directory and are removed
    // once the request ends; the body limit is the configured value in megabytes times MB.
    router.route()
        .handler(bodyHandler.setUploadsDirectory("uploads").setDeleteUploadedFilesOnEnd(true)
            .setBodyLimit(restConf.getFilesystem().getUploads().getBodyLimit() * MB));
  }

  private void setupSecurity(Router router) {

    router.route().handler(CookieHandler.create());
    // Sessions live in a local in-memory store, and the session cookie carries the secure flag.
    router.route().handler(
        SessionHandler.create(LocalSessionStore.create(vertx)).setCookieSecureFlag(true));

    if (restConf.getJwt().isSupportJwt()) {

      // The signing keys for JWT come from the configured keystore type, path and password.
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

    // Keystore options are applied whether or not SSL is enabled; only setSsl follows the flag.
    options.setLogActivity(true).setUseAlpn(false).setSsl(restConf.getSsl().isSupportSSL())
        .setKeyStoreOptions(new JksOptions().setPath(restConf.getSsl().getKeystorePath())
            .setPassword(restConf.getSsl().getPassword()));
  }

  private void setupCORS(Router router) {
    // Allows any origin for the listed methods and headers.
    router.route().handler(CorsHandler.create("*").allowedMethod(HttpMethod.GET)
        .allowedMethod(HttpMethod.POST).allowedMethod(HttpMethod.DELETE)
        .allowedMethod(HttpMethod.PUT).allowedMethod(HttpMethod.OPTIONS)
        .allowedHeader("X-Requested-With").allowedHeader("Authorization")
        .allowedHeader("Content-Type").allowedHeader("Content-Disposition").allowedHeader("Origin")
        .allowedHeader("Access-Control-Request-Method")
        .allowedHeader("Access-Control-Request-Headers").allowedHeader("Accept"));
  }

  protected RestAPIRequest getRequest(RoutingContext ctx) {

    RestAPIRequest request = new RestAPIRequest();

    // GET and DELETE bodies are ignored, so those requests always yield an empty RestAPIRequest.
    // The body is parsed by the BodyHandler installed in setupUploads.
    if (ctx.request().method() != HttpMethod.GET && ctx.request().method() != HttpMethod.DELETE) {

      JsonObject data = ctx.getBodyAsJson();

      debug("getRequest: data = ", data);

      // A missing JSON body also leaves the empty default in place.
      if (data != null) {
        request = new RestAPIRequest(data);
      }
    }
    return request;
  }

  protected HttpServerResponse createResponse(final RoutingContext context) {
    // Returns the context's own response unchanged.
    HttpServerResponse response = context.response();
    return response;
  }

  protected User getSessionUser(final RoutingContext ctx) {

    // ctx.user() is set only on routes behind an auth handler. The principal JSON is decoded into
    // User, so its fields must map onto User.
    JsonObject userData = ctx.user().principal();
    User user = Json.decodeValue(userData.toString(), User.class);
    return user;
  }

  protected Principal getPrincipal(final RoutingContext ctx) {
    JsonObject userData = ctx.user().principal();
    // Wraps the same principal JSON as a Principal without decoding it into a User.
    Principal principal = new Principal(userData);
    return principal;
  }
}
