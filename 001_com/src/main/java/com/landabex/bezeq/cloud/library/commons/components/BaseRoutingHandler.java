/*
 * Gives route handlers a logger, a set of tagged logging helpers and a shortcut to the HTTP
 * response of a routing context. Each helper adds a tag such as [Enter] or [Error], and the
 * private printers then prefix the class name and hash code. Each message goes both to the Vert.x
 * logger and to standard output.
 */
package com.landabex.bezeq.cloud.library.commons.components;

import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.ext.web.RoutingContext;

public class BaseRoutingHandler {

	// ***************************************
	// Log, Debugger:
	// ***************************************

	protected Logger logger = LoggerFactory.getLogger(getClass().getName());

	/**
	 * Returns the context's own response object, so anything written through it goes to the
	 * current request.
	 */
	protected HttpServerResponse createResponse(RoutingContext context) {
		return context.response();
	}

	// ---------------- Private Functions --------------------

	private void printLog(String msg) {

		// Debug lines reach the logger only if its level allows debug, but the console copy is
		// always printed.
		msg = this.getClass().getName() + "(" + hashCode() + ") >> " + msg;

		// Logger
		logger.debug(msg);

		// Console Print
		System.out.println(msg);
	}

	/**
	 * A non-null throwable is handed to the logger with the message; the console copy holds only
	 * the message.
	 */
	private void printError(String msg, Throwable e) {
		msg = this.getClass().getName() + "(" + hashCode() + ") >> " + msg;

		// Logger
		if (e != null)
			logger.error(msg, e);
		else
			logger.error(msg);

		// Console Print
		System.out.println(msg);
	}

	// *********************************************************************************************

	public void entry(String msg) {
		String format = "[Enter] >> " + msg;
		printLog(format);
	}

	/** {link debug} Use debug on developing env */
	protected void debug(String msg) {
		String format = "[Debug] >> " + msg;
		printLog(format);
	}

	/**
	 * The object is joined by string concatenation, so a null shows as "null".
	 */
	protected void debug(String msg, Object obj) {
		String format = "[Debug] >> " + msg + obj;
		printLog(format);
	}

	protected void exit(String msg) {
		String format = "[Exit] >> " + msg;
		printLog(format);
	}

	protected void error(String msg) {
		String format = "[Error] >> " + msg;
		printError(format, null);
	}

	protected void exception(String msg, Throwable e) {
		String format = "[Exception] >> " + msg;
		printError(format, e);
	}

	/** Announcement for specific services */
	protected void announcement(String msg) {
		String format = "################ - " + msg + " - #################";
		printLog(format);
	}

}
