package com.landabex.bezeq.cloud.restapi.storage.operations;

import com.landabex.bezeq.cloud.base.operations.LoggerOperations;
import com.landabex.bezeq.cloud.library.dataapi.DataAPI;
import com.landabex.bezeq.cloud.library.ddnrestclient.DDNRxRestClient;
import com.landabex.bezeq.cloud.restapi.storage.configuration.StorageConfiguration;

/**
 * Storage operations class that only passes the logger, data API, DDN client and configuration to
 * BaseOperations, so all its behaviour comes from there.
 */
public class GalleryOperations extends BaseOperations{
	
	public GalleryOperations( LoggerOperations logger, DataAPI dataApi, DDNRxRestClient ddnClient, StorageConfiguration restConf){
		super( logger, dataApi, ddnClient, restConf );
	}
}
