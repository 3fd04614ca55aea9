/*
 * Answers an HTTP request from the result of a Single that emits a list of object responses. The
 * constructor binds a RestAPIResponse, which collects the body, and a RoutingContext, where that
 * body is finally written. Subclasses supply objName, the key for the list. On success the list is
 * stored under that key; on error the response is failed with status 500. Both paths then
 * serialize the response to JSON and end the HTTP response. The logging helpers tag each message,
 * prefix the class name and hash code, and write to the logger and to standard output.
 */
package com.landabex.bezeq.cloud.library.commons.components;

import com.landabex.bezeq.cloud.entities.Entity;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectResponse;
import com.landabex.bezeq.cloud.library.commons.protocol.RestAPIResponse;

import io.vertx.rxjava.ext.web.RoutingContext;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.SingleSubscriber;

/**
 * @{link BaseListSubscriber} This {link Subscriber} class is used in when
 *        returning a list of objects from {link Single} observables
 *
 * @param <T> the list of object responses
 */
public abstract class BaseListSubscriber<T extends List<? extends ObjectResponse<? extends Entity>>>
		extends SingleSubscriber<T> {

	/**
	 * Named after the runtime class, so each subclass logs under its own name.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass().getName());

	private RestAPIResponse response;
	private RoutingContext ctx;

	public BaseListSubscriber(RestAPIResponse response, RoutingContext ctx) {
		this.response = response;
		this.ctx = ctx;
	}

	/**
	 * Key under which onSuccess stores the emitted list in the response.
	 */
	public abstract String objName();

	/**
	 * Items must be added before onSuccess or onError runs, because those end the HTTP response
	 * with whatever the response holds at that moment.
	 */
	public void addParam(String key, Object value) {
		this.response.addItem(key, value);
	}

	@Override
	public void onSuccess(T obj) {

		debug("onSuccess: obj = ", obj);

		// The list is stored as it is, without converting each element; the single-object
		// subscriber converts its value with toJsonObj instead.
		response.addItem(objName(), obj);
		sendHttpResponse(response);
	}

	@Override
	public void onError(Throwable e) {
		// The stack trace goes to standard error, then the response is failed with status 500 and
		// the exception's message.
		e.printStackTrace();
		response.fail(500, e.getMessage(), e);
		sendHttpResponse(response);
	}

	private void sendHttpResponse(RestAPIResponse msg) {

		debug("sendHttpResponse: returned response json = \n", msg);

		// Only the JSON body is written here; the HTTP status code is not set by this method.
		ctx.response().end(msg.toJson());
	}

	// ---------------- Private Functions --------------------

	private void printLog(String msg) {

		// Example prefix: an instance of a.B with hash code 42 logs "a.B(42) >> [Debug] >> text".
		msg = this.getClass().getName() + "(" + hashCode() + ") >> " + msg;

		// Logger
		logger.debug(msg);

		// Console Print
		System.out.println(msg);
	}

	/**
	 * With a null throwable only the message is logged; in both cases the console copy holds the
	 * message without a stack trace.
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
