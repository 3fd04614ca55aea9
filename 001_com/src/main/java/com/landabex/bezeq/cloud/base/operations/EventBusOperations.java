/*
 * Thin helper over the Vert.x EventBus that moves EventBusRequest and EventBusResponse objects as
 * JSON. It turns incoming message bodies into requests, replies with a response's JSON, and stamps
 * outgoing requests with their target address. Outgoing requests are then sent to one consumer or
 * published to all.
 */
package com.landabex.bezeq.cloud.base.operations;

import com.landabex.bezeq.cloud.base.protocol.EventBusRequest;
import com.landabex.bezeq.cloud.base.protocol.EventBusResponse;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

public class EventBusOperations {
	
	private Vertx vertx;
	private LoggerOperations logger;
	
	public EventBusOperations(Vertx vertx, LoggerOperations logger)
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
		// Logs the response object itself; the message is then answered with its JSON form.
		logger.debug("sendEventBusResponse: returned response json = \n", response);
		incoming.reply(response.toJsonObj());
	}
	
	public void ebSend(String address, EventBusRequest msg, Handler <AsyncResult <Message <JsonObject>>> handler)
	{		
		// Writing the address into the request before serializing means the JSON the receiver gets
		// carries the address it was sent to, and the caller's object keeps that address
		// afterwards.
		msg.setAddress(address);
		// send delivers to one consumer, and the handler receives either its reply or a failure.
		// ebPublish below reaches every consumer and expects no reply.
		eb().send(address, msg.toJsonObj(), handler);
	}
	
	public void ebPublish(String address, EventBusRequest msg)
	{
		msg.setAddress(address);
		eb().publish(address, msg.toJsonObj());
	}
}
