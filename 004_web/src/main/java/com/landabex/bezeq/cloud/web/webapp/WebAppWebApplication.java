/*
 * Serves the web front end with the shared server setup, using WebAppConfiguration loaded from the
 * platform. begin runs the base setup and then calls expose directly, so no service discovery is
 * involved. A successful listen completes the start future, and a failed one fails it. GET
 * requests that reach the route table are rerouted to /index.html.
 */
package com.landabex.bezeq.cloud.web.webapp;

import com.landabex.bezeq.cloud.web.base.BaseWebApplication;
import com.landabex.bezeq.cloud.web.base.configuration.BaseWebApplicationConfiguration;
import com.landabex.bezeq.cloud.web.webapp.configuration.WebAppConfiguration;

import io.vertx.core.Future;
import io.vertx.rxjava.ext.web.Router;

public class WebAppWebApplication extends BaseWebApplication<BaseWebApplicationConfiguration> {
    //
    //  Required methods
    //
    @Override
    protected void begin(Future<Void> future) throws Exception {
        entry("begin");
        super.begin(future);

        debug("begin: databaseConf = ", this.databaseConf);

        // Calling expose directly bypasses registerService; the start future is settled later, in
        // serviceDidBegin or serviceBeginError.
        expose(future);

        exit("begin");
    }

    @Override
    protected void serviceDidExpose(Future<Void> future) {
    }

    @Override
    protected void serviceWillExpose() {
    }

    @Override
    protected void serviceExposureError(Future<Void> future, Throwable e) {
        e.printStackTrace();
    }

    @Override
    protected void serviceWillBegin() {
    }

    @Override
    protected void serviceDidBegin(Future<Void> future) {
        // Reached only after the server is listening, so deployment finishes once requests can be
        // served.
        future.complete();
    }

    @Override
    protected void serviceBeginError(Future<Void> future, Throwable e) {
        e.printStackTrace();
        // Failing the future makes the start of this verticle fail with the listen error.
        future.fail(e);
    }

    @Override
    protected void serviceDidEnd(Future<Void> future) {
        future.complete();
    }

    @Override
    protected void serviceWillEnd() {
    }

    @Override
    protected void serviceEndError(Future<Void> future, Throwable e) {
        e.printStackTrace();
        future.fail(e);
    }

    @Override
    public String className() {
        return WebAppWebApplication.class.getName();
    }

    @Override
    protected WebAppConfiguration loadRestConfiguration() {
        return this.platform.getServiceConfiguration(WebAppConfiguration.class);
    }

    @Override
    protected String serviceName() {
        return "WebApp";
    }

    @Override
    protected String servicePath() {
        return "/webapp";
    }

    @Override
    protected void defineRoutes(Router router) {
        entry("defineRoutes: router = ", router);

        // A GET such as /dashboard that no earlier handler answered restarts routing as
        // /index.html, where the static handler can serve it.
        router.get("/*").handler(ctx -> ctx.reroute("/index.html"));

        exit("defineRoutes");
    }

    @Override
    protected void end(Future<Void> future) throws Exception {
        entry("end");
        super.end(future);
        exit("end");
    }
}
