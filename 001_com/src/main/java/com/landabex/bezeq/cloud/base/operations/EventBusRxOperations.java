/*
 * Works like EventBusOperations, but over the rxjava-wrapped Vertx, EventBus and Message types;
 * callers still pass plain core Handler callbacks. Incoming bodies become EventBusRequest, replies
 * carry an EventBusResponse's JSON, and outgoing requests get their address set before being sent
 * or published.
 */
package com.landabex.bezeq.cloud.base.operations;

import com.landabex.bezeq.cloud.base.protocol.EventBusRequest;
import com.landabex.bezeq.cloud.base.protocol.EventBusResponse;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava.core.Vertx;
import io.vertx.rxjava.core.eventbus.EventBus;
import io.vertx.rxjava.core.eventbus.Message;

public class EventBusRxOperations {

	private Vertx vertx;
	private LoggerOperations logger;
	
	public EventBusRxOperations(Vertx vertx, LoggerOperations logger)
	{
		this.vertx 	= vertx;
		this.logger	= logger;
	}
	
	public EventBus eb()
	{
		return vertx.eventBus();
	}

	public EventBusRequest getEvenBusRequest(Message <JsonObject> incoming)
	{
		return new EventBusRequest(incoming.body());
	}
	
	public <T> void sendEventBusResponse(EventBusResponse response, Message <T> incoming)
	{
		logger.debug("sendEventBusResponse: returned response json = \n", response);
		// The reply goes back on the incoming message's own reply address, so it must be called on
		// the message that was received.
		incoming.reply(response.toJsonObj());
	}
	
	public void ebSend(String address, EventBusRequest msg, Handler <AsyncResult <Message <JsonObject>>> handler)
	{		
		// The address is set on the request before it becomes JSON, so the receiver sees it. send
		// targets one consumer, and the handler receives the reply or a failure.
		msg.setAddress(address);
		eb().send(address, msg.toJsonObj(), handler);
	}
	
	public void ebPublish(String address, EventBusRequest msg)
	{
		// publish delivers the same JSON to every consumer on the address, and no reply comes
		// back.
		msg.setAddress(address);
		eb().publish(address, msg.toJsonObj());
	}
	
	
}
