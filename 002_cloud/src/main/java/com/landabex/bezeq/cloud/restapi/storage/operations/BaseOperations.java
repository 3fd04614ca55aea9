/*
 * A base class for the storage operation classes. It holds the shared DataAPI, DDN client and
 * storage configuration, builds the calling user's Principal from the routing context and ends
 * HTTP responses with a RestAPIResponse's JSON. It also forwards logging calls to the
 * LoggerOperations passed in.
 */
package com.landabex.bezeq.cloud.restapi.storage.operations;

import com.landabex.bezeq.cloud.base.operations.LoggerOperations;
import com.landabex.bezeq.cloud.entities.user.Principal;
import com.landabex.bezeq.cloud.library.commons.protocol.RestAPIResponse;
import com.landabex.bezeq.cloud.library.dataapi.DataAPI;
import com.landabex.bezeq.cloud.library.ddnrestclient.DDNRxRestClient;
import com.landabex.bezeq.cloud.restapi.storage.configuration.StorageConfiguration;

import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava.ext.web.RoutingContext;

public class BaseOperations{
	
	private LoggerOperations logger;
	
	protected DataAPI dataApi;
	protected DDNRxRestClient ddnClient;
	protected StorageConfiguration restConf;
	
	public BaseOperations( LoggerOperations logger, DataAPI dataApi, DDNRxRestClient ddnClient, StorageConfiguration restConf ) {
		this.logger = logger;
		
		this.dataApi = dataApi;
		this.ddnClient = ddnClient;
		this.restConf = restConf;
	}
	
	/**
	 * This needs an authenticated user on the context, because it reads ctx.user().principal()
	 * directly.
	 */
	protected Principal getPrincipal( RoutingContext ctx ){
		JsonObject userData = ctx.user().principal();
		
		Principal principal = new Principal( userData );
		
		return principal;
	}
	
	/**
	 * end() closes the response, so only one sendHttpResponse call may be made per request.
	 */
	protected void sendHttpResponse( RestAPIResponse msg, HttpServerResponse response ){
		debug( "sendHttpResponse: returned response json = \n", msg );
		
		response.end( msg.toJson() );
	}
	
	protected void sendHttpResponse( RestAPIResponse msg, RoutingContext ctx ){
		debug( "sendHttpResponse: returned response json = \n", msg );
		ctx.response().end( msg.toJson() );
	}
	
	public void entry( String msg ){
		logger.entry( msg );
	}

	public void entry( String msg, Object data ){
		logger.entry( msg, data );
	}

	protected void debug( String msg ){
		logger.debug( msg );
	}

	protected void debug( String title, Object data ){
		logger.debug( title, data );
	}

	protected void exit( String msg ){
		logger.exit( msg );
	}

	protected void exit( String msg, Object data ){
		logger.exit( msg, data );
	}

	protected void error( String msg ){
		logger.error( msg );
	}

	protected void exception( String msg, Throwable e){
		logger.exception( msg, e );
	}
	
	protected void announcement( String msg ){
		logger.announcement( msg );
	}
}
