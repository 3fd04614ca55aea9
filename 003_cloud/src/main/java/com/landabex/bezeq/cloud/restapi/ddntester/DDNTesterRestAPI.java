/*
 * Runs a Vert.x HTTP service that forwards file bytes to a DDN object store and reports what the
 * store answered. begin builds a Platform from the "database" config and loads the service
 * configuration through it. It then sets up a router with cookie, session and body handlers,
 * registers the routes, and starts listening. The start future is completed or failed only in the
 * listen callbacks. Both routes read bytes on a worker thread, post them with DDNRxRestClient, and
 * reply with the store's status, message and x-ddn-oid header.
 */
package com.landabex.bezeq.cloud.restapi.ddntester;

import com.landabex.bezeq.cloud.library.commons.platform.Platform;
import com.landabex.bezeq.cloud.library.commons.protocol.RestAPIResponse;
import com.landabex.bezeq.cloud.library.ddnrestclient.DDNRxRestClient;
import com.landabex.bezeq.cloud.restapi.ddntester.configuration.DDNTesterConfiguration;
import com.landabex.bezeq.cloud.web.base.BaseRxRestAPI;

import io.vertx.core.Future;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava.core.http.HttpServer;
import io.vertx.rxjava.ext.web.FileUpload;
import io.vertx.rxjava.ext.web.Router;
import io.vertx.rxjava.ext.web.RoutingContext;
import io.vertx.rxjava.ext.web.handler.BodyHandler;
import io.vertx.rxjava.ext.web.handler.CookieHandler;
import io.vertx.rxjava.ext.web.handler.SessionHandler;
import io.vertx.rxjava.ext.web.sstore.LocalSessionStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import rx.SingleSubscriber;

public class DDNTesterRestAPI 
			extends BaseRxRestAPI<DDNTesterConfiguration> {

	/**
	 * Byte multipliers used to turn the configured body limit, which is given in megabytes, into
	 * bytes.
	 */
	private static final int KB = 1024;
	private static final int MB = 1024 * KB;
		
	@Override
	protected void begin(Future<Void> start) throws Exception {
		
		entry("begin");
		
		// The "database" section of the verticle config is the only input Platform gets here.
		final JsonObject json = config().getJsonObject("database");
				
		debug("begin: json = ", json);
		
		/*
		 * Load rest configuration
		 */
		platform = new Platform(json);
		// loadRestConfiguration reads through platform, so platform must be assigned first;
		// restConf is then needed for the body limit, port and host below.
		restConf = loadRestConfiguration();
		
		debug("begin: restConf = ", restConf);

		/**
		 * Create the HTTP Server
		 */
		HttpServerOptions serverOptions = new HttpServerOptions();
		HttpServer server = vertx.createHttpServer(serverOptions);
		Router router = Router.router(vertx);
		
		// We need cookies and sessions
		router.route().handler(CookieHandler.create());
		// The session handler is registered after the cookie handler because routes run in
		// registration order and sessions depend on the cookie being parsed.
		router.route().handler(SessionHandler.create(LocalSessionStore.create(vertx)));

		/**
		 * protect for large payloads
		 */
		final BodyHandler bodyHandler = BodyHandler.create(); 
	    // Uploads land in "uploads" under the working directory and are removed when the request
	    // ends; a configured limit of 10 gives 10 * 1048576 = 10485760 bytes.
	    router.route().handler(bodyHandler.setUploadsDirectory("uploads")
	    								  .setDeleteUploadedFilesOnEnd(true)
										  .setBodyLimit(restConf.getFilesystem().getUploads().getBodyLimit() * MB));
		
		/**
		 * Create the database driver
		 */
		driver = platform.db();
		
		/**
		 * Handle the '/' path
		 */
		router.get("/").handler(rc -> rc.response().end("Service is up and running!"));
		
		/**
		 * Define routes
		 */
		defineRoutes(router);
		
		// Hook called before listening starts; its override below does nothing.
		serviceWillExpose();
		
		final boolean isSupportSSL = restConf.getSsl().isSupportSSL();
		final int port = restConf.getPort();
		final String host = restConf.getHost();
		
		// Listening is asynchronous, so begin reaches exit("begin") before either callback runs.
		server.requestHandler(router::accept).rxListen(port, host)
			.subscribe(new SingleSubscriber<HttpServer>() {
				@Override
				public void onError(Throwable e) {
					announcement("Bezeq " + serviceName() + " rest api service failed to start, error on host:" + host + " and port:" + port + ", SSL: " + isSupportSSL + "!!!");
					debug("web server failed cause: " + e);
					e.printStackTrace();

					exit("expose");
					
					// serviceExposureError fails the start future, while the serviceBeginError
					// override is empty.
					serviceExposureError(start, e);
					serviceBeginError(start, e);
				}
				
				@Override
				public void onSuccess(HttpServer t) {
					// actualPort reports the port that was really bound, which differs from the
					// configured one when port is 0.
					announcement("Bezeq " + serviceName() + " rest api service started on host:" + host + " and port:" + port + " (Actual port: " + t.actualPort() + "), SSL: " + isSupportSSL + "!");

					exit("expose");
					
					serviceDidExpose(start);
					// serviceDidBegin completes the start future, which signals successful
					// deployment.
					serviceDidBegin(start);
				}
			});
		
		exit("begin");
	}

	@Override
	protected void serviceDidExpose(Future<Void> start) {
		
	}

	@Override
	protected void serviceWillExpose() {
		
	}

	@Override
	protected void serviceExposureError(Future<Void> start, Throwable e) {

		e.printStackTrace();
		start.fail(e);
	}
	
	@Override
	protected void serviceWillBegin() {
		
	}

	@Override
	protected void serviceDidBegin(Future<Void> start) {
		start.complete();
	}
	
	@Override
	protected void serviceBeginError(Future<Void> start, Throwable e) {
		
	}

	@Override
	protected void serviceDidEnd(Future<Void> stop) {
		stop.complete();
	}
	
	@Override
	protected void serviceWillEnd() {
		
	}
	
	@Override
	protected void serviceEndError(Future<Void> stop, Throwable e) {
		
	}
	
	@Override
	public String className() {
		return DDNTesterRestAPI.class.getName();
	}
	
	@Override
	protected DDNTesterConfiguration loadRestConfiguration() {
		return platform.getServiceConfiguration(DDNTesterConfiguration.class);
	}
	
	@Override
	protected String serviceName() {
		return "DDNTester";
	}
	
	@Override
	protected String servicePath() {
		return "/ddntester";
	}
	
	@Override
	protected void defineRoutes(Router router) {
		
		entry("defineRoutes: router = ", router);
		
		/**
		 * Handle business
		 */

		router.post("/runtest")
			.produces("application/json")
			.blockingHandler(this::runTest);

		// Both routes use blocking handlers because they read files synchronously, which must not
		// run on the event loop.
		router.get("/runtestimage")
		      	.produces("application/json")
				.blockingHandler(this::runTestImage);

		exit("defineRoutes");
	}


	/**
	 * Posts each uploaded file to the DDN store. The store's status and the x-ddn-oid header are
	 * sent back from the asynchronous callback of the last call to finish.
	 */
	private void runTest(RoutingContext ctx) {
		
		entry("runTest");
		
		final RestAPIResponse response = new RestAPIResponse();

		try {

			final Set<FileUpload> uploads = ctx.fileUploads();
			// Counts the DDN calls still outstanding. Each success or error callback decrements
			// it, and only the callback that reaches zero sends the reply: with 3 files the count
			// goes 3, 2, 1, 0 on the third callback.
			final AtomicInteger pending = new AtomicInteger(uploads.size());
			
			Iterator<FileUpload> iterator = uploads.iterator();
			while (iterator.hasNext()) {
				final FileUpload uploadedFile = iterator.next();
				
				debug("runTest: uploadedFile = ", uploadedFile.fileName());
				
				final String uploadedFileNameAndPath = uploadedFile.uploadedFileName();
				debug("runTest: uploadedFileNameAndPath = ", uploadedFileNameAndPath);
				
				final Path path = Paths.get(uploadedFileNameAndPath);
				debug("runTest: path = ", path);
				
				// Reads the whole upload into memory; its size is bounded by the body limit set in
				// begin.
				final byte[] bytes = Files.readAllBytes(path);
				
				// A new client is created for every file, using the DDN host and port from
				// restConf.
				final DDNRxRestClient client = new DDNRxRestClient(vertx, restConf.getDdnPort(), restConf.getDdnHost());
				
				client.createObject("test_source", bytes).subscribe(res -> {
				
					response.addItem("statusCode", res.statusCode());
					response.addItem("statusMessage", res.statusMessage());
					
					response.addItem("x-ddn-oid", res.getHeader("x-ddn-oid"));
					
					if (pending.decrementAndGet() == 0) sendHttpResponse(response, ctx);
					
				}, error -> {
					exception("runTest::Exception:", error);
					// An error marks the shared response as failed, but the reply still waits
					// until the other calls report back.
					response.fail(500, "Unable to process the request", error);
					if (pending.decrementAndGet() == 0) sendHttpResponse(response, ctx);
				});
				
			}
			// With no uploads the loop starts no calls, so no callback would ever reply; this
			// branch answers with 400 instead.
			if (uploads.isEmpty()) {
				response.fail(400, "No file was uploaded");
				sendHttpResponse(response, ctx);
			}
		} catch (Throwable t) {
			// Catches synchronous failures, such as an unreadable upload, and answers with 500.
			exception("runTest::Exception:", t);
			response.fail(500, "Unable to process the request", t);
			sendHttpResponse(response, ctx);
		}
		
		exit("runTest");
	}

	/**
	 * Posts one fixed image, read from the working directory, to the store. A missing file makes
	 * readAllBytes throw, which ends in the 500 reply.
	 */
	private void runTestImage(RoutingContext ctx) {
		
		entry("runTestImage");
		
		final RestAPIResponse response = new RestAPIResponse();

		try {
			
			final Path path = Paths.get("sy-sample-photo-1.jpg");
			
			final byte[] bytes = Files.readAllBytes(path);
			
				final DDNRxRestClient client = new DDNRxRestClient(vertx, restConf.getDdnPort(), restConf.getDdnHost());
				
				client.createObject("test_source", bytes).subscribe(res -> {
				
					response.addItem("statusCode", res.statusCode());
					response.addItem("statusMessage", res.statusMessage());
					
					response.addItem("x-ddn-oid", res.getHeader("x-ddn-oid"));
					
					// There is only one call here, so the reply is sent directly without a
					// counter.
					sendHttpResponse(response, ctx);
					
				}, error -> {
					exception("runTestImage::Exception:", error);
					response.fail(500, "Unable to process the request", error);
					sendHttpResponse(response, ctx);
				});
			
		} catch (Throwable t) {
			exception("runTestImage::Exception:", t);
			response.fail(500, "Unable to process the request", t);
			sendHttpResponse(response, ctx);
		}
		
		exit("runTestImage");
	}
	
	@Override
	protected void end(Future<Void> stop) throws Exception {
		
		entry("end");

		// Shutdown is left to the base class.
		super.end(stop);
		
		exit("end");
	}
}
