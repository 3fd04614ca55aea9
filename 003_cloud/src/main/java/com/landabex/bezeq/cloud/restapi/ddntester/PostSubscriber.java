/*
 * Connects BaseSubscriber to the PostResponse type. It only passes the shared response object and
 * routing context up to the base class and supplies the name the base class uses.
 */
package com.landabex.bezeq.cloud.restapi.ddntester;

import com.landabex.bezeq.cloud.library.commons.components.BaseSubscriber;
import com.landabex.bezeq.cloud.library.commons.protocol.RestAPIResponse;
import com.landabex.bezeq.cloud.library.dataapi.representations.post.PostResponse;

import io.vertx.rxjava.ext.web.RoutingContext;

/**
 * Subscriber for a single PostResponse, reported under the name "post".
 */
public class PostSubscriber extends BaseSubscriber<PostResponse> {

	/**
	 * Keeps response and ctx in the base class, which is where the result is written and the reply
	 * is sent.
	 */
	public PostSubscriber(RestAPIResponse response, RoutingContext ctx) {
		super(response, ctx);
	}

	@Override
	public String objName() {
		return "post";
	}
}
