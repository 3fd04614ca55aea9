/*
 * Stores, reads, lists and deletes activity documents in the activities collection using the
 * driver and helpers inherited from BaseDBOprtations. Creation writes the activity as a graph
 * vertex and then links it to its owner with an ownsA edge from the users collection, so the
 * request must carry an owner key. Listing goes through the connectivity-checked query path, while
 * single reads and deletes call the driver directly.
 */
package com.landabex.bezeq.cloud.library.dataapi.operations;

import com.arangodb.ArangoDBException;
import com.arangodb.entity.DocumentDeleteEntity;
import com.arangodb.entity.VertexEntity;
import com.landabex.bezeq.arangodb.driver.ArangoDBDriver;
import com.landabex.bezeq.cloud.entities.activity.Activity;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectQuery;
import com.landabex.bezeq.cloud.entities.edges.OwnsA;
import com.landabex.bezeq.cloud.library.commons.platform.Platform;
import com.landabex.bezeq.cloud.library.dataapi.representations.activity.ActivityRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.activity.ActivityResponse;

import java.util.List;

public class ActivityOperations extends BaseDBOprtations{


	public ActivityOperations(ArangoDBDriver driver, Platform platform) {
		super(driver, platform);
	}

	public ActivityResponse createActivity(ActivityRequest actitvyin) throws ArangoDBException {
		ActivityResponse actitvyOut = null;
		Activity actitvy = new Activity(actitvyin.toJsonObj());

		debug("createActivity: actitvy = ", actitvy);

		// The vertex is inserted first because its generated key is needed for the response, the
		// edge key and the edge target below.
		VertexEntity newActivityDoc = driver.graphInsertVertex("activities", actitvy);
		String newObjKey = newActivityDoc.getKey();
		actitvy.setKey(newObjKey);
		actitvyOut = new ActivityResponse();
		// The response is filled before the edge is written, so it carries the stored key but
		// nothing about the ownership link.
		actitvyOut.copy(actitvy);
		
		OwnsA ownsA = new OwnsA();
		// The edge key is the SHA-1 hex of the owner key followed by the activity key, so one
		// owner and activity pair always maps to the same 40-character key.
		ownsA.setKey(generateKey(actitvy.getOwnerKey(), actitvy.getKey()));
		ownsA.setFrom("users", actitvy.getOwnerKey());
		ownsA.setTo("activities", actitvy.getKey());

		debug("createActivity: ownA = ", ownsA);
		driver.graphInsertEdge("ownsA", ownsA);

		return actitvyOut;
	}

	public ActivityResponse getActivity(String actitvyKey) throws ArangoDBException {
		debug("getActivity: actitvyKey = ", actitvyKey);

		ActivityResponse actitvyResponse = null;
		actitvyResponse = driver.get("activities", actitvyKey, ActivityResponse.class);

		return actitvyResponse;
	}

	public List<ActivityResponse> getActivities(ObjectQuery query) {
		List<ActivityResponse> list = exetureQueryList(query.getQuery(),query.getParams(),ActivityResponse.class);
		return list;
	}

	public ActivityResponse deleteActivity(String actitvyKey) throws ArangoDBException {
		debug("deleteActivity: actitvyKey = ", actitvyKey);

		ActivityResponse actitvyResponse = null;

		DocumentDeleteEntity<ActivityResponse> documentDeleteEntity = driver.delete("activities", actitvyKey, ActivityResponse.class);
		 
		// The result is the old document reported by the delete, read as an ActivityResponse.
		actitvyResponse = documentDeleteEntity.getOld();
		
		return actitvyResponse;
	}
}
