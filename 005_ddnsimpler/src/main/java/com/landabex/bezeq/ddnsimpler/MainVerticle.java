/*
 * A Vert.x verticle that starts an HTTP server on all interfaces, on the configured port or 8080
 * by default. Every request passes through shared CORS, cookie, session and body handlers before
 * reaching a route. GET / answers with a fixed liveness text. POST /runtest reads each uploaded
 * file from disk and sends its bytes to a DDN REST client's createObject call. Per request, the
 * results collect in one RestAPIResponse and an atomic counter, and the JSON reply is written once
 * when the last call finishes.
 */
package com.landabex.bezeq.ddnsimpler;

import com.landabex.bezeq.cloud.library.commons.protocol.RestAPIResponse;
import com.landabex.bezeq.cloud.library.ddnrestclient.DDNRxRestClient;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.rxjava.core.AbstractVerticle;
import io.vertx.rxjava.core.http.HttpServer;
import io.vertx.rxjava.core.http.HttpServerResponse;
import io.vertx.rxjava.ext.web.FileUpload;
import io.vertx.rxjava.ext.web.Router;
import io.vertx.rxjava.ext.web.RoutingContext;
import io.vertx.rxjava.ext.web.handler.BodyHandler;
import io.vertx.rxjava.ext.web.handler.CookieHandler;
import io.vertx.rxjava.ext.web.handler.CorsHandler;
import io.vertx.rxjava.ext.web.handler.SessionHandler;
import io.vertx.rxjava.ext.web.sstore.LocalSessionStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import rx.SingleSubscriber;

public class MainVerticle extends AbstractVerticle {
	/**
	 * KB and MB exist only to express the 150 MB body limit below.
	 */
	private static final int KB = 1024;
	private static final int MB = 1024 * KB;
	
	@Override
	public void start() throws Exception {
		super.start();
		
		// Create a Http Server with options. It will handle all the requests relating to bezeq-rest-api
		HttpServerOptions options = new HttpServerOptions();
		options.setTcpKeepAlive(true);
		options.setLogActivity(true);

		HttpServer server = this.vertx.createHttpServer(options);
		
        Router router = Router.router(vertx);

        // Enable CORS support
        router.route().handler(CorsHandler.create("*").allowedMethod(HttpMethod.GET).allowedMethod(HttpMethod.POST).allowedMethod(HttpMethod.DELETE).allowedMethod(HttpMethod.PUT).allowedMethod(HttpMethod.OPTIONS)
        		.allowedHeader("X-Requested-With").allowedHeader("Authorization").allowedHeader("Content-Type").allowedHeader("Content-Disposition").allowedHeader("Origin").allowedHeader("Access-Control-Request-Method").allowedHeader("Access-Control-Request-Headers").allowedHeader("Accept"));
        
        // Registered before the SessionHandler because in this Vert.x API the session handler
        // reads its session cookie through the cookie handler.
        router.route().handler(CookieHandler.create());

        // Store session information
        router.route().handler(SessionHandler.create(LocalSessionStore.create(vertx)).setCookieSecureFlag(true));
           
        // Configure body handler for the complete router
        final BodyHandler bodyHandler = BodyHandler.create();
        // Having no path, this runs for every request and before /runtest, so fileUploads() is
        // populated there. Uploads go to a relative "uploads" directory and are deleted when the
        // response ends. Bodies over 150 MB (157,286,400 bytes) are rejected.
        router.route().handler(bodyHandler.setUploadsDirectory("uploads").setDeleteUploadedFilesOnEnd(true).setBodyLimit(150 * MB));
                
        router.get("/").handler( ctx -> ctx.response().end("Service is up and running!"));
        
        router.post("/runtest").handler(ctx -> {
            RestAPIResponse response = new RestAPIResponse();
            try {
            	Set<FileUpload> uploads = ctx.fileUploads();                
            	// The counter starts at the upload count. With 3 files the callbacks take it
            	// 3→2→1→0, so only the third callback to finish sends the reply.
            	AtomicInteger pending = new AtomicInteger(uploads.size());
                Iterator<FileUpload> iterator = uploads.iterator();
                while (iterator.hasNext()) {
                    FileUpload uploadedFile = iterator.next();
                    debug("runTest: uploadedFile = ", uploadedFile.fileName());
                    String uploadedFileNameAndPath = uploadedFile.uploadedFileName();
                    debug("runTest: uploadedFileNameAndPath = ", uploadedFileNameAndPath);
                    Path path = Paths.get(uploadedFileNameAndPath);
                    debug("runTest: path = ", path);
                    // The whole file is loaded into memory, and an IOException here goes straight
                    // to the catch block.
                    byte[] bytes = Files.readAllBytes(path);
                    // A new client is built per file, with port and host read from config each
                    // time (defaults 80 and a fixed address).
                    DDNRxRestClient client = new DDNRxRestClient(vertx, config().getInteger("ddnPort", 80), config().getString("ddnHost", "10.236.151.56"));
                    // The call is asynchronous, so the response is ended from the callback of the
                    // last call to finish and not from this loop.
                    client.createObject("test_source", bytes)
                    .subscribe(res -> {
                    	// Each successful call adds its status code, its status message and the
                    	// x-ddn-oid response header to the shared response.
                    	response.addItem("statusCode", res.statusCode());
                    	response.addItem("statusMessage", res.statusMessage());
                    	response.addItem("x-ddn-oid", res.getHeader("x-ddn-oid"));                            	
                    	if (pending.decrementAndGet() == 0) sendHttpResponse(response, ctx);
                    },
                    error -> {
                    	exception("runTest::Exception:", error);                                                	
                    	// A failed call marks the response failed but still decrements the
                    	// counter, so the reply is still sent.
                    	response.fail(HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), "Unable to process the request", error);
                    	if (pending.decrementAndGet() == 0) sendHttpResponse(response, ctx);
                    });
                }                
                // With no uploads the loop never subscribes, so no callback would end the
                // response; it is ended here with 400.
                if (uploads.isEmpty()) {
                	response.fail(HttpResponseStatus.BAD_REQUEST.code(), "No file was uploaded");
                	sendHttpResponse(response, ctx);
                }
            }
            catch(Throwable e) {
            	// Catches synchronous failures thrown while building the calls, such as a file
            	// that cannot be read.
            	exception("runTest::Exception:", e);                                                	
            	response.fail(HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), "Unable to process the request", e);
            	sendHttpResponse(response, ctx);
            }                        
        });

        
		final String host = "0.0.0.0"; final int port = config().getInteger("port", 8080);
		// router::accept dispatches each request through the handlers in registration order.
		// rxListen is lazy, so the bind happens only when subscribe is called.
		server.requestHandler(router::accept)
				.rxListen(port, host)
				.subscribe(
						new SingleSubscriber<HttpServer>() {
							@Override
							public void onError(Throwable error) {
								// start() has already returned by now, so a failed bind is only
								// logged and does not fail deployment.
								announcement("Bezeq rest api service failed to start, error on host:" + host + " and port:" + port + "!!!");
								debug("web server failed cause: ", error);
								error.printStackTrace();
							}

							@Override
							public void onSuccess(HttpServer t) {
								// actualPort differs from port when port 0 is configured and the
								// OS picks a free port.
								announcement("Bezeq rest api service started on host:" + host
										+ " and port:" + port + " (Actual port: " + t.actualPort() + ")!");
							}
								
						}               
				);
	}
	
	/**
	 * Serialises the message to JSON and ends the response, which can be ended only once.
	 */
	protected void sendHttpResponse(RestAPIResponse msg, HttpServerResponse response) {
		debug("sendHttpResponse: returned response json = \n", msg);
        response.end(msg.toJson());
	}
    
    protected void sendHttpResponse(RestAPIResponse msg, RoutingContext ctx) {
		debug("sendHttpResponse: returned response json = \n", msg);
        ctx.response().end(msg.toJson());
	}
		
	private void debug(final String msg, final Object value) {
		System.out.println("DEBUG -> " + msg + " : " + value);
	}

	private void announcement(final String msg) {
		System.out.println("################ -> " + msg);
	}
	/**
	 * The stack trace goes to stderr, while the summary line goes to stdout.
	 */
	private void exception(final String msg, final Throwable value) {
		value.printStackTrace();
		System.out.println("ERROR -> " + msg + " : " + value.getMessage());
	}
}
