/*
 * Answers an HTTP request from a Single that emits one object response. It holds a RestAPIResponse
 * and a RoutingContext given at construction, and the subclass names the result key through
 * objName. On success the object is converted with toJsonObj and stored under that key; on error
 * the response is failed. Both paths then serialize the accumulated response and end the HTTP
 * response. Parameters added with addParam beforehand go out in the same body. Its logging helpers
 * tag each message, prefix the class name and hash code, and write to the logger and to standard
 * output.
 */
package com.landabex.bezeq.cloud.library.commons.components;

import com.landabex.bezeq.cloud.entities.Entity;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectResponse;
import com.landabex.bezeq.cloud.library.commons.protocol.RestAPIResponse;

import io.vertx.rxjava.ext.web.RoutingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.SingleSubscriber;

/**
 * @{link BaseSubscriber} This {link Subscriber} class is used in when returning
 *        specific object from {link Single} observables
 *
 * @param <T> the object response
 */
public abstract class BaseSubscriber<T extends ObjectResponse<? extends Entity>> extends SingleSubscriber<T> {

	// ------------------------------------------------
	// Properties:
	// ------------------------------------------------

	protected Logger logger = LoggerFactory.getLogger(getClass().getName());

	/**
	 * Shared body being built; addParam and both outcome paths write to it.
	 */
	private RestAPIResponse response;
	private RoutingContext ctx;

	// ------------------------------------------------
	// CONSTRUCTOR:
	// ------------------------------------------------

	public BaseSubscriber(RestAPIResponse response, RoutingContext ctx) {

		// Keeps both references for the later success or error callback.
		this.response = response;
		this.ctx = ctx;

	}

	// ------------------------------------------------
	// Methods:
	// ------------------------------------------------

	public abstract String objName();

	/**
	 * Only items added before the Single completes appear in the body, since either outcome ends
	 * the HTTP response.
	 */
	public void addParam(String key, Object value) {
		this.response.addItem(key, value);
	}

	@Override
	public void onSuccess(T obj) {

		// The object is logged through its toString.
		debug("onSuccess: obj = ", obj);

		// Unlike the list subscriber, this stores the object's JSON form, not the object itself.
		response.addItem(objName(), obj.toJsonObj());
		sendHttpResponse(response);

	}

	/**
	 * The error is printed and answered as a failed response (status 500, its message).
	 */
	@Override
	public void onError(Throwable e) {

		e.printStackTrace();

		response.fail(500, e.getMessage(), e);
		sendHttpResponse(response);
	}

	// ------------------------------------- Private Functions -------------------------------------------

	private void sendHttpResponse(RestAPIResponse msg) {

		debug("sendHttpResponse: returned response json = \n", msg);

		// Only the JSON body is written here; the HTTP status code is not set by this method.
		ctx.response().end(msg.toJson());
	}

	// -----------------------------------------------------------------------
	// Logging:
	// -----------------------------------------------------------------------

	// ---------------- Private Functions --------------------

	private void printLog(String msg) {

		// Example prefix: an instance of a.B with hash code 42 logs "a.B(42) >> [Enter] >> text".
		msg = this.getClass().getName() + "(" + hashCode() + ") >> " + msg;

		// Logger
		logger.debug(msg);

		// Console Print
		System.out.println(msg);
	}

	/**
	 * A non-null throwable goes to the logger with the message; the console copy holds only the
	 * message.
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

	public void entry(String msg, Object obj) {
		// The object is joined by string concatenation, so a null shows as "null".
		String format = "[Enter] >> " + msg + obj;
		printLog(format);
	}

	/** {link debug} Use debug on developing env */
	protected void debug(String msg) {
		String format = "[Debug] >> " + msg;
		printLog(format);
	}

	protected void debug(String msg, Object obj) {
		String format = "[Debug] >> " + msg + obj;
		printLog(format);
	}

	protected void exit(String msg) {
		String format = "[Exit] >> " + msg;
		printLog(format);
	}

	protected void exit(String msg, Object obj) {
		String format = "[Exit] >> " + msg + obj;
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
