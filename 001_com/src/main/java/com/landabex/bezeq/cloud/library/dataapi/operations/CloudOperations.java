/*
 * Creates, reads, lists, updates and deletes cloud documents in the clouds collection. Creation
 * fills in a default name from the language bundle when none is given, inserts the cloud as a
 * graph vertex and then adds an ownsA edge from the owning user. Single reads and deletes run
 * named queries straight on the driver with key parameters, skipping the connectivity check, while
 * listing uses the checked query path.
 */
package com.landabex.bezeq.cloud.library.dataapi.operations;

import com.arangodb.ArangoCursor;
import com.arangodb.ArangoDBException;
import com.arangodb.entity.DocumentUpdateEntity;
import com.arangodb.entity.VertexEntity;
import com.google.common.collect.Maps;
import com.landabex.bezeq.arangodb.driver.ArangoDBDriver;
import com.landabex.bezeq.cloud.entities.cloud.Cloud;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectQuery;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectUpdate;
import com.landabex.bezeq.cloud.entities.edges.OwnsA;
import com.landabex.bezeq.cloud.library.commons.platform.Platform;
import com.landabex.bezeq.cloud.library.dataapi.representations.cloud.CloudRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.cloud.CloudResponse;

import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;

public class CloudOperations extends BaseDBOprtations {

	public CloudOperations(ArangoDBDriver driver, Platform platform) {
		super(driver, platform);

	}

	public CloudResponse createCloud(CloudRequest cloudin) throws ArangoDBException {

		CloudResponse cloudOut = null;
		Cloud cloud = new Cloud(cloudin.toJsonObj());

		debug("createCloud: cloud = ", cloud);

		// A missing name is replaced by the bundle's defaultCloudName text before insert, so the
		// stored vertex and the response both carry it.
		if (cloud.getName() == null)
			cloud.setName(bundle.getResource("defaultCloudName"));

		// Insert comes first because the generated key feeds the response, the edge key and the
		// edge target.
		VertexEntity newCloudDoc = driver.graphInsertVertex("clouds", cloud);
		String newObjKey = newCloudDoc.getKey();
		cloud.setKey(newObjKey);
		cloudOut = new CloudResponse();
		cloudOut.copy(cloud);


		OwnsA ownsA = new OwnsA();
		// The edge key is the SHA-1 hex of the owner key followed by the cloud key.
		ownsA.setKey(generateKey(cloud.getOwnerKey(), cloud.getKey()));
		ownsA.setFrom("users", cloud.getOwnerKey());
		ownsA.setTo("clouds", cloud.getKey());

		debug("createCloud: ownA = ", ownsA);
		
		driver.graphInsertEdge("ownsA", ownsA);

		return cloudOut;
	}

	public CloudResponse getCloud(String cloudKey, String userKey) throws ArangoDBException {
		Map<String, Object> params = Maps.newHashMap();
		params.put("cloudKey", cloudKey);
		params.put("userKey", userKey);

		CloudResponse cloudResponse = null;

		// Both the cloud key and the user key are bound, and only the first returned row is used;
		// no match leaves the result null.
		ArangoCursor<CloudResponse> arangoCursorAsync = driver.execute("get-cloud.query", params, CloudResponse.class);

		if (arangoCursorAsync.hasNext()) {

			cloudResponse = arangoCursorAsync.next();
		}

		return cloudResponse;

	}

	public List<CloudResponse> getClouds(ObjectQuery query) {
		List<CloudResponse> list = exetureQueryList(query.getQuery(), query.getParams(), CloudResponse.class);
		return list;
	}

	public CloudResponse updateCloud(ObjectUpdate update) throws ArangoDBException {
		Map<String, Object> params = Maps.newHashMap();
		params.put("cloudKey", update.getKey());

		CloudResponse cloudOut = null;

		// update.getParams() is sent as the field changes for the document named by
		// update.getKey(), and the response is built from the new document the driver returns.
		DocumentUpdateEntity<Map<String,Object>> documentUpdateEntity = driver.update("clouds", update.getKey(), update.getParams());
		
		JsonObject jsonObject = new JsonObject(documentUpdateEntity.getNew());
		
		debug("updateCloud: jsonObject = ", jsonObject);
		
		cloudOut = new CloudResponse(jsonObject);

		return cloudOut;
	}

	public CloudResponse deleteCloud(String cloudKey) throws ArangoDBException {
		CloudResponse out = null;
		Map<String, Object> params = Maps.newHashMap();
		params.put("cloudKey", cloudKey);

		Cloud old = null;
		// The first row of the delete query becomes the result; with no row, old stays null and is
		// passed to copy as such.
		ArangoCursor<Cloud> doc = driver.execute("delete-cloud.query", params, Cloud.class);
		if (doc.hasNext()) {
			old = doc.next();
		}
		out = new CloudResponse();
		out.copy(old);
		return out;
	}

}
