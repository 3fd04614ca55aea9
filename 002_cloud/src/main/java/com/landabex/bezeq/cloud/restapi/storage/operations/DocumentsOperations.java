package com.landabex.bezeq.cloud.restapi.storage.operations;

import com.landabex.bezeq.cloud.base.operations.LoggerOperations;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectQuery;
import com.landabex.bezeq.cloud.entities.user.Principal;
import com.landabex.bezeq.cloud.library.commons.protocol.RestAPIResponse;
import com.landabex.bezeq.cloud.library.dataapi.DataAPI;
import com.landabex.bezeq.cloud.library.ddnrestclient.DDNRxRestClient;
import com.landabex.bezeq.cloud.restapi.storage.configuration.StorageConfiguration;
import com.landabex.bezeq.cloud.restapi.storage.entities.Folder;

import io.vertx.rxjava.ext.web.RoutingContext;

import rx.schedulers.Schedulers;

/**
 * Serves the current user's documents by running a named data API query and returning its first
 * result as a Folder.
 */
public class DocumentsOperations extends BaseOperations{
	
	public DocumentsOperations( LoggerOperations logger, DataAPI dataApi, DDNRxRestClient ddnClient, StorageConfiguration restConf){
		super( logger, dataApi, ddnClient, restConf );
	}
	
	public void getDocuments( RoutingContext ctx ) {
		entry( "getDocuments" );
		
		RestAPIResponse response = new RestAPIResponse();
		
		try {
			Principal principal = getPrincipal( ctx );
			String userKey = principal.getKey();
			
			debug( "getDocuments: userKey = ", userKey );
			
			// The sortBy path parameter is passed unchanged to the query as a parameter.
			String sortBy = ctx.pathParam( "sortBy" );
			
			debug( "getDocuments: sortBy = ", sortBy );
		
			ObjectQuery query = new ObjectQuery();
			
			query.setQuery( "get-documents.query" );
			query.addParam( "userKey", userKey );
			query.addParam( "sortBy", sortBy );
			
			// The query runs asynchronously and its callbacks run on the io scheduler, so the exit
			// log below can come before the response is sent.
			dataApi.getObjectsByQuery( query, Folder.class ).observeOn( Schedulers.io() ).subscribe( documents -> {
				debug( "getDocuments: documents = ", documents );
				
				Folder docs = new Folder();
				// An empty result still returns an empty Folder under "documents"; only the first
				// of several results is used.
				if( ! documents.isEmpty() ) {
					docs = documents.get( 0 );
					
					debug( "getDocuments: docs = ", docs );
					
				}
				
				response.addItem( "documents", docs );
				
				sendHttpResponse( response, ctx );
			}, error -> {			
				// Failures in the asynchronous query come back as a 500 carrying the error's own
				// message.
				response.fail( 500, error.getMessage(), error );
				
				sendHttpResponse( response, ctx );
			});
			
		} catch (Throwable e) {
			// This catch covers only synchronous failures before subscription, such as a missing
			// user.
			exception( "getDocuments::Exception:", e );
			
			response.fail( 500, "Unable to get user's documents.", e );
			
			sendHttpResponse( response, ctx );
		}
		
		exit( "getDocuments" );
	}
}
