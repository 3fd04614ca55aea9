/*
 * Abstract Vert.x verticle that gives REST services a shared startup and shutdown path. start sets
 * up logging and the event bus, then begin builds the platform from the "database" config object
 * and loads the subclass configuration. It then creates the HTTP server and router and installs
 * handlers in this order: CORS, cookies, sessions and JWT, body uploads, static assets, role
 * guards, then the subclass routes. Subclasses then call registerService, which either exposes the
 * server directly or first publishes it in service discovery. expose starts listening and reports
 * the outcome through the abstract hooks. authProvider is set only when JWT support is on, and
 * jwt() and createToken rely on it.
 */
package com.landabex.bezeq.cloud.web.base;

import com.google.common.collect.Sets;
import com.landabex.bezeq.arangodb.driver.ArangoDBDriver;
import com.landabex.bezeq.cloud.base.operations.EventBusOperations;
import com.landabex.bezeq.cloud.base.operations.LoggerOperations;
import com.landabex.bezeq.cloud.entities.user.BaseUser;
import com.landabex.bezeq.cloud.entities.user.Principal;
import com.landabex.bezeq.cloud.entities.user.User;
import com.landabex.bezeq.cloud.library.commons.components.impl.RestAPIVerticle;
import com.landabex.bezeq.cloud.library.commons.platform.Platform;
import com.landabex.bezeq.cloud.library.commons.protocol.RestAPIRequest;
import com.landabex.bezeq.cloud.web.base.configuration.BaseRestAPIConfiguration;

import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.JksOptions;
import io.vertx.ext.auth.KeyStoreOptions;
import io.vertx.ext.auth.jwt.JWTAuth;
import io.vertx.ext.auth.jwt.JWTAuthOptions;
import io.vertx.ext.auth.jwt.JWTOptions;
import io.vertx.ext.mail.MailClient;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.AuthHandler;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.CookieHandler;
import io.vertx.ext.web.handler.CorsHandler;
import io.vertx.ext.web.handler.JWTAuthHandler;
import io.vertx.ext.web.handler.RedirectAuthHandler;
import io.vertx.ext.web.handler.SessionHandler;
import io.vertx.ext.web.handler.StaticHandler;
import io.vertx.ext.web.handler.UserSessionHandler;
import io.vertx.ext.web.sstore.LocalSessionStore;
import io.vertx.servicediscovery.Record;
import io.vertx.servicediscovery.ServiceDiscovery;
import io.vertx.servicediscovery.ServiceReference;
import io.vertx.servicediscovery.types.HttpEndpoint;

import java.util.Iterator;
import java.util.Set;

public abstract class BaseRestAPI<T extends BaseRestAPIConfiguration> extends RestAPIVerticle {

	/**
	 * Used to turn the configured upload body limit, given in megabytes, into bytes.
	 */
	private static final int MB = 1024 * 1024;
	private static final int KB = 1024;

	protected Router router;
	protected HttpServer server;
	protected MailClient emailClient;
	protected T restConf;
	protected Platform platform;
	/**
	 * Stays null unless setupSecurity runs with JWT support enabled.
	 */
	protected JWTAuth authProvider = null;
	protected ArangoDBDriver driver;

	@Override
	public void start(Future<Void> future) throws Exception {
		// logger and eb are created before the hooks run, so serviceWillBegin and begin can
		// already log and use the event bus.
		logger = new LoggerOperations(className());
		eb = new EventBusOperations(vertx, logger);
		serviceWillBegin();
		begin(future);
	}

	@Override
	public void stop(Future<Void> future) throws Exception {
		// Shutdown runs the pre-end hook, then the subclass end, then serviceDidEnd with the same
		// future.
		serviceWillEnd();
		end(future);
		serviceDidEnd(future);
	}

	@Override
	protected void end(Future<Void> future) throws Exception {
		// nothing, should be overridden by implementing classes...
	}

	@Override
	protected void begin(Future<Void> future) throws Exception {
		debug("begin: config = ", config());
		JsonObject json = config().getJsonObject("database");
		debug("begin: json = ", json);
		// The platform is built from the "database" sub-object of the verticle config. It later
		// supplies the database driver and the standalone flag.
		platform = new Platform(json);
		// Must run before every setup step below, since the SSL, JWT, upload and static settings
		// are all read from restConf.
		restConf = loadRestConfiguration();
		debug("begin: restConf = ", restConf);
		HttpServerOptions options = new HttpServerOptions();
		// SSL options are applied before the server is created because the options object is
		// passed to createHttpServer.
		supportSSL(options);
		server = setupWebServer(options);
		router = setupRouter();
		// Vert.x runs matching route handlers in the order they were added. So CORS, session and
		// JWT handling, and body parsing all run before the role guards and the subclass routes.
		setupCORS(router);
		setupSecurity(router);
		setupUploads(router);
		setupStaticAssets(router);
		driver = platform.db();

		// Guards are installed only with JWT on. /api/support/x and /api/admin/x also match the
		// general /api regex. A request there first needs USER, SUPPORT or ADMIN, then passes the
		// narrower check: SUPPORT or ADMIN for support, the ADMIN authority for admin.
		// /api/partner/x skips the general guard, so a user with only PARTNER gets through.
		if (restConf.getJwt().isSupportJwt()) {
			// Create the guest authentication/authorization handler
			AuthHandler geustAuthHandler = RedirectAuthHandler.create(jwt());
			// Specify what roles are allowed entry to the guest api
			// Secure all /guest/* endpoints
			router.route("/guest/*").handler(geustAuthHandler)
					.handler(anyRole(Sets.newHashSet("GUEST", "USER", "SUPPORT", "ADMIN")));

			// Create the authenticated-user authentication/authorization handler
			AuthHandler userAuthHandler = RedirectAuthHandler.create(jwt());
			// Specify what roles are allowed entry to the authenticated-user api
			// Secure all /api/* endpoints but /api/partner/*, which has its own roles below
			router.routeWithRegex("/api/(?!partner/).*").handler(userAuthHandler)
					.handler(anyRole(Sets.newHashSet("USER", "SUPPORT", "ADMIN")));

			// Create the authenticated-partner authentication/authorization handler
			AuthHandler partnerAuthHandler = RedirectAuthHandler.create(jwt());
			// Specify what roles are allowed entry to the authenticated-partner api
			// Secure all /partner/* endpoints
			router.route("/api/partner/*").handler(partnerAuthHandler)
					.handler(anyRole(Sets.newHashSet("PARTNER", "SUPPORT", "ADMIN")));

			// Create support authentication/authorization handler
			AuthHandler supportAuthHandler = RedirectAuthHandler.create(jwt());
			// Specify what roles are allowed entry to the support api
			// Secure all /support/* endpoints
			router.route("/api/support/*").handler(supportAuthHandler)
					.handler(anyRole(Sets.newHashSet("SUPPORT", "ADMIN")));

			// Create admin authentication/authorization handler
			AuthHandler adminAuthHandler = RedirectAuthHandler.create(jwt());
			// Specify what roles are allowed entry to the admin api
			adminAuthHandler.addAuthorities(Sets.newHashSet("ADMIN"));
			// Secure all /admin/* endpoints
			router.route("/api/admin/*").handler(adminAuthHandler);
		}

		// Added last, so every guard above runs first for paths it matches.
		defineRoutes(router);
	}

	public T conf() {
		return restConf;
	}

	/**
	 * A route guard that lets the request on when its user holds any one of the roles and fails it
	 * with 403 otherwise (a Vert.x 3 auth handler requires every authority it is given).
	 */
	protected static Handler<RoutingContext> anyRole(Set<String> roles) {
		// Each request gets a fresh iterator, so every request walks the role set from the start.
		// Set iteration order decides which role is tried first.
		return ctx -> anyRole(ctx, roles.iterator());
	}

	/**
	 * Checks one role per asynchronous call and recurses with the same iterator on a false or
	 * failed result. For roles {USER, ADMIN} and a user holding only ADMIN, a USER check that
	 * answers false moves on to ADMIN, which passes. Once the iterator is empty, the request
	 * fails.
	 */
	private static void anyRole(RoutingContext ctx, Iterator<String> roles) {
		if (!roles.hasNext()) {
			ctx.fail(403);
			return;
		}
		// Expects ctx.user() to be set by the auth handler that precedes this guard on the route.
		ctx.user().isAuthorized(roles.next(), res -> {
			if (res.succeeded() && res.result()) {
				ctx.next();
			} else {
				anyRole(ctx, roles);
			}
		});
	}

	/**
	 * Finishes startup for subclasses. The future is settled only through expose or
	 * serviceBeginError, not directly here.
	 */
	protected void registerService(String serviceName, String root, Future<Void> future) {
		entry("registerService");

		// Standalone mode skips discovery and goes straight to listening.
		if (platform.getDbConf().isStandalone()) {
			debug("registerService: only expose since this is standalone");
			serviceWillExpose();
			expose(future);
		} else {
			debug("registerService: register service.");
			ServiceDiscovery.create(vertx, discovery -> {
				Record record = HttpEndpoint.createRecord(serviceName, restConf.getHost(), // The host of the
																											// service
						restConf.getPort(), // The port of the service
						root); // The root of the service path
				// If publishing fails, the server is never started, and startup fails with the
				// publish error.
				discovery.publish(record, ar -> {
					if (ar.succeeded()) {
						Record publishedRecord = ar.result();
						debug("registerService: publishedRecord = ", publishedRecord);
						serviceWillExpose();
						expose(future);
					} else {
						exception("registerService::Publish service " + serviceName + " failed:", ar.cause());
						serviceBeginError(future, ar.cause());
					}
				});
			});
		}
		// Logged before the asynchronous discovery and publish callbacks have finished.
		exit("registerService");
	}

	/**
	 * Runs just before listening starts, on both the standalone path and the discovery path.
	 */
	protected abstract void serviceWillExpose();

	/**
	 * Called once the server listens, right before serviceDidBegin completes startup.
	 */
	protected abstract void serviceDidExpose(Future<Void> future);

	/**
	 * Called on a listen failure, right before serviceBeginError fails startup.
	 */
	protected abstract void serviceExposureError(Future<Void> future, Throwable error);

	protected void expose(Future<Void> future) {
		entry("expose");
		final boolean isSupportSSL = restConf.getSsl().isSupportSSL();
		final int port = restConf.getPort();
		final String host = restConf.getHost();
		// The router handles every request. The actual port is logged because it can differ from
		// the configured one, for example when port 0 asks the system to pick a free port.
		this.server.requestHandler(router::accept).listen(port, host, server -> {
			if (server.succeeded()) {
				announcement("Bezeq " + serviceName() + " rest api service started on host:" + host + " and port:"
						+ port + " (Actual port: " + server.result().actualPort() + "), SSL: " + isSupportSSL + "!");
				exit("expose");
				serviceDidExpose(future);
				serviceDidBegin(future);
			} else {
				Throwable error = server.cause();
				announcement("Bezeq " + serviceName() + " rest api service failed to start, error on host:" + host
						+ " and port:" + port + ", SSL: " + isSupportSSL + "!!!");
				debug("web server failed cause: " + error);
				error.printStackTrace();
				exit("expose");
				serviceExposureError(future, error);
				serviceBeginError(future, error);
			}
		});
	}

	@Override
	public String httpClientHost() {
		// This base supplies no HTTP client endpoint: a null host and port 0.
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
	 * Inserts an ADMIN user into the "users" collection, keyed by email. It uses driver, which
	 * begin sets, so this must run after begin. hashPassword is called after setPassword, so it
	 * works on the supplied password before the insert.
	 */
	protected void createAdministrator(String email, String name, String password) {

		// Create admin user
		BaseUser admin = new BaseUser();
		admin.setKey(email);
		admin.setEmail(email);
		admin.setName(name);
		admin.setPassword(password); // should be a strong password
		admin.hashPassword();
		admin.setType("ADMIN");

		driver.insert("users", admin);
	}

	protected abstract String serviceName();

	protected abstract String servicePath();

	protected abstract T loadRestConfiguration();

	protected abstract void defineRoutes(Router router);

	protected String buildRoute(String uri) {
		// Concatenates with no separator added, so servicePath "/auth" and uri "/login" give
		// "/auth/login".
		return servicePath() + uri;
	}

	/**
	 * Returns null when JWT support is off.
	 */
	protected JWTAuth jwt() {
		return authProvider;
	}

	/**
	 * Signs the principal's JSON as the token claims, using the keystore that setupSecurity
	 * configured. It needs JWT support on, since jwt() is otherwise null.
	 */
	protected String createToken(Principal principal) {
		entry("createToken: principal = ", principal);
		String token = null;
		try {
			JWTOptions options = new JWTOptions();
			options.setExpiresInMinutes(restConf.getJwt().getExpirationInterval());
			// Expires after the configured interval, in minutes; any failure is logged and rethrown to the caller.
			token = jwt().generateToken(principal.toJsonObj(), options);
		} catch (Exception e) {
			exception("createToken::Exception:", e);
			throw e;
		}
		exit("createToken");
		return token;
	}

	protected ArangoDBDriver getDBDriver() {
		return driver;
	}

	/**
	 * Creates a new discovery instance on each call, and the reference passed to success comes
	 * from that instance.
	 */
	protected void discoverServiceByName(String postServiceName, Handler<ServiceReference> success) {
		ServiceDiscovery.create(vertx, discovery -> {
			// success is called only when a record with this exact name is found; a miss or a
			// lookup failure is only logged, and the discovery closed.
			discovery.getRecord(r -> r.getName().equals(postServiceName), ar -> {
				if (ar.succeeded()) {
					if (ar.result() != null) {
						ServiceReference reference = discovery.getReference(ar.result());
						success.handle(reference);
					} else {
						debug("serviceDidExpose: There is NO service name: '" + postServiceName + "'");
						discovery.close();
					}
				} else {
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
		// Applies to every route. Uploaded files go to the "uploads" directory and are deleted
		// when the request ends. The body limit in bytes is the configured megabytes times MB, so
		// 10 gives 10485760.
		router.route().handler(bodyHandler.setUploadsDirectory("uploads").setDeleteUploadedFilesOnEnd(true)
				.setBodyLimit(restConf.getFilesystem().getUploads().getBodyLimit() * MB));
	}

	/**
	 * Cookie and session handlers come first because UserSessionHandler keeps the authenticated
	 * user in the session. Sessions live in local memory, and the session cookie carries the
	 * secure flag.
	 */
	private void setupSecurity(Router router) {
		// We need cookies and sessions
		router.route().handler(CookieHandler.create());
		router.route()
				.handler(SessionHandler.create(LocalSessionStore.create(vertx)).setCookieSecureFlag(true));

		if (restConf.getJwt().isSupportJwt()) {
			// JWT Authentication
			KeyStoreOptions keyStore = new KeyStoreOptions().setType(restConf.getJwt().getKeyStoreType())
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
		// Keystore options are always set from the SSL configuration but take effect only when
		// setSsl receives true. ALPN is off and activity logging is on.
		options.setLogActivity(true).setUseAlpn(false).setSsl(restConf.getSsl().isSupportSSL())
				.setKeyStoreOptions(new JksOptions().setPath(restConf.getSsl().getKeystorePath())
						.setPassword(restConf.getSsl().getPassword()));
	}

	private void setupCORS(Router router) {
		// Any origin may call with GET, POST, DELETE, PUT or OPTIONS and the listed headers. This
		// is registered before security, so CORS handling runs ahead of authentication.
		router.route().handler(CorsHandler.create("*").allowedMethod(HttpMethod.GET).allowedMethod(HttpMethod.POST)
				.allowedMethod(HttpMethod.DELETE).allowedMethod(HttpMethod.PUT).allowedMethod(HttpMethod.OPTIONS)
				.allowedHeader("X-Requested-With").allowedHeader("Authorization").allowedHeader("Content-Type")
				.allowedHeader("Content-Disposition").allowedHeader("Origin")
				.allowedHeader("Access-Control-Request-Method").allowedHeader("Access-Control-Request-Headers")
				.allowedHeader("Accept"));

	}

	// --------------------------------------------------------------------------------
	//
	// Contract support
	//
	// --------------------------------------------------------------------------------

	protected RestAPIRequest getRequest(RoutingContext ctx) {
		RestAPIRequest request = new RestAPIRequest();

		// Only methods other than GET and DELETE read the body as JSON. In all other cases, or
		// when that JSON is null, an empty RestAPIRequest is returned.
		if (ctx.request().method() != HttpMethod.GET && ctx.request().method() != HttpMethod.DELETE) {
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
		JsonObject userData = ctx.user().principal();
		// Turns the token principal into a User by encoding it to a string and decoding that
		// string. This needs an authenticated user on ctx.
		User user = Json.decodeValue(userData.toString(), User.class);
		return user;
	}

	protected Principal getPrincipal(RoutingContext ctx) {
		JsonObject userData = ctx.user().principal();
		// Wraps the same principal JSON in Principal, the type that createToken signs.
		Principal principal = new Principal(userData);
		return principal;
	}
}
