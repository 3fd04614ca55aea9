/*
 * Specialises BaseListSubscriber for a List of PostResponse. It passes the response and routing
 * context to the base class and supplies only the object name the base class uses when it reports
 * the list.
 */
package com.landabex.bezeq.cloud.restapi.ddntester;

import com.landabex.bezeq.cloud.library.commons.components.BaseListSubscriber;
import com.landabex.bezeq.cloud.library.commons.protocol.RestAPIResponse;
import com.landabex.bezeq.cloud.library.dataapi.representations.post.PostResponse;

import io.vertx.rxjava.ext.web.RoutingContext;

import java.util.List;

/**
 * Subscriber for a list of PostResponse, reported under the name "posts".
 */
public class PostsSubscriber extends BaseListSubscriber<List<PostResponse>> {

	/**
	 * Keeps response and ctx in the base class, which builds the reply from the emitted list.
	 */
	public PostsSubscriber(RestAPIResponse response, RoutingContext ctx) {
		super(response, ctx);
	}

	@Override
	public String objName() {
		return "posts";
	}
}
