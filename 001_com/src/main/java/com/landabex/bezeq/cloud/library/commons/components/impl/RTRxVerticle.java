package com.landabex.bezeq.cloud.library.commons.components.impl;

import com.landabex.bezeq.cloud.base.protocol.EventBusRequest;
import com.landabex.bezeq.cloud.base.protocol.EventBusResponse;
import com.landabex.bezeq.cloud.library.commons.components.BaseRxVerticle;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava.core.eventbus.EventBus;
import io.vertx.rxjava.core.eventbus.Message;

/**
 *
 * @Description Base Verticle class that support base functionality such as;
 * Logging, DB Configuration, Eventbus, Calls to run externals services such as
 * email etc.
 *
 */
public abstract class RTRxVerticle extends BaseRxVerticle {

    /**
     * Exposes the Rx event bus held by the inherited eb helper. Every method here delegates to
     * that helper, so it must be set before any of them is called.
     */
    public EventBus eb() {
        return eb.eb();
    }

    /**
     *
     * @param incoming
     * @return return request object from message received
     * @note : message must have type 'EventBusRequest'
     */
    public EventBusRequest getEvenBusRequest(Message<JsonObject> incoming) {
        // Uses the rxjava Message and EventBus types, unlike RTVerticle, which uses the core ones.
        return eb.getEvenBusRequest(incoming);
    }

    /**
     *
     * @param response
     * @param incoming
     * @note : reply for the incoming message with stringify of the response
     * json.
     */
    public <T> void sendEventBusResponse(EventBusResponse response, Message<T> incoming) {
        // The response is sent as a reply to incoming, so incoming must be a message that expects
        // a reply.
        eb.sendEventBusResponse(response, incoming);
    }

    /**
     * This method wraps sending message on eventbus.
     *
     * @param address : eventbus address
     * @param msg : message needs to be sent.
     * @param handler : response for the sent message.
     */
    public void ebSend(String address, EventBusRequest msg, Handler<AsyncResult<Message<JsonObject>>> handler) {
        // The handler gets either the reply message or the failure cause.
        eb.ebSend(address, msg, handler);
    }

    /**
     * This method wraps publish message.
     *
     * @param address : eventbus address
     * @param msg : message needs to be published.
     */
    public void ebPublish(String address, EventBusRequest msg) {
        eb.ebPublish(address, msg);
    }
}
