/*
 * Manages user documents in an ArangoDB graph and the cloud, storage and collection records tied
 * to them. createUser stores the user and, for non-operator users, finds or creates the cloud (or
 * links a child user to an existing one) and the user's storage with its root collections, through
 * the three helper operation objects built in the constructor. deleteUser gathers a user's related
 * vertices and edges with one query and deletes them before the user document. The remaining
 * methods bind parameters to named queries, or to caller-supplied ones, and return the mapped
 * results.
 */
package com.landabex.bezeq.cloud.library.dataapi.operations;

import com.arangodb.ArangoDBException;
import com.arangodb.entity.VertexEntity;
import com.google.common.collect.Maps;
import com.landabex.bezeq.arangodb.driver.ArangoDBDriver;
import com.landabex.bezeq.cloud.entities.cloud.Cloud;
import com.landabex.bezeq.cloud.entities.collection.Collection;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectQuery;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectUpdate;
import com.landabex.bezeq.cloud.entities.dataapi.info.UserStorageInfo;
import com.landabex.bezeq.cloud.entities.edges.ChildOf;
import com.landabex.bezeq.cloud.entities.edges.OwnsA;
import com.landabex.bezeq.cloud.entities.file.File;
import com.landabex.bezeq.cloud.entities.storage.Storage;
import com.landabex.bezeq.cloud.entities.user.User;
import com.landabex.bezeq.cloud.library.commons.platform.Platform;
import com.landabex.bezeq.cloud.library.dataapi.representations.cloud.CloudRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.cloud.CloudResponse;
import com.landabex.bezeq.cloud.library.dataapi.representations.storage.StorageRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.storage.StorageResponse;
import com.landabex.bezeq.cloud.library.dataapi.representations.user.UserRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.user.UserResponse;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;

public class UserOperations extends BaseDBOprtations {

	/**
	 * Helpers built on the same driver and platform as this class; createUser calls them in the
	 * order cloud, storage, collections.
	 */
	private CloudOperations cloudOperations;
	private StorageOperations storageOperations;
	private CollectionOperations collectionOperations;

	public UserOperations(ArangoDBDriver driver, Platform platform) {
		super(driver, platform);
		cloudOperations = new CloudOperations(driver, platform);
		storageOperations = new StorageOperations(driver, platform);
		collectionOperations = new CollectionOperations(driver, platform);
	}

	/**
	 * Each step looks its record up before creating it, so a second call for the same user key
	 * inserts only what is still missing; a CHILD user whose cloud does not exist ends in a
	 * RuntimeException.
	 */
	public UserResponse createUser(UserRequest userRequest) throws ArangoDBException {
		UserResponse userResponse = null;
		
		debug("createUser: userRequest = ", userRequest);

		User user = new User(userRequest.toJsonObj());
		user.hashPassword();
		
		debug("createUser: user = ", user);
		
		// A null, OWNER or CHILD type marks a cloud user: the type is then replaced from isParent
		// (parent gives OWNER, otherwise CHILD) and the role is forced to USER. Any other type,
		// such as OPERATOR, is kept as given.
		if (user.getType() == null || user.getType().equals("OWNER") || user.getType().equals("CHILD")) {
			debug("createUser: handle a cloud user not oprator.");

			user.setNew(userRequest.isNew());
			user.setType(userRequest.isParent() ? "OWNER" : "CHILD");
			user.setRole("USER");
		}

		debug("createUser::onNext: user = ", user);

		// When a document with this key already exists the insert is skipped and the given key is
		// kept; otherwise the key returned by the insert is written back to the user and used for
		// every later record.
		UserResponse userCheck = getSingleUser(user.getKey());
		
		debug("createUser: userCheck = ", userCheck);

		String newObjKey = user.getKey();

		if (userCheck == null) {
			debug("createUser: driver = ", driver);

			VertexEntity newUserDoc = driver.graphInsertVertex("users", user);

			newObjKey = newUserDoc.getKey();
			user.setKey(newObjKey);
		}

		// return operator user
		if(user.getType().equals("OPERATOR")) {
			// Operators get no cloud, storage or collections; the response is a copy of the user
			// object built above.
			userResponse = new UserResponse();
			userResponse.copy(user);
			return userResponse;
		}

		CloudResponse cloud = cloudOperations.getCloud(user.getBezeqCustomerId(), user.getKey());
		
		debug("createUser: cloud = ", cloud);

		// An owner with no cloud gets one keyed by its bezeqCustomerId and owned by the user; an
		// owner whose cloud exists changes nothing here. A child needs the cloud to exist already
		// and is linked to it by a childOf edge.
		if (cloud == null && user.getType().equals("OWNER")) {
			CloudRequest cloudin = new CloudRequest();
			cloudin.setOwnerKey(user.getKey());
			cloudin.setKey(user.getBezeqCustomerId());

			cloud = cloudOperations.createCloud(cloudin);
		} else if(user.getType().equals("CHILD")) {
			if (cloud == null) {
				throw new RuntimeException("Try to create storage on non existing cloud and user is not a cloud parent.");
			}

			ChildOf childOf = new ChildOf();
			childOf.setFrom("users", user.getKey());
			childOf.setTo("clouds", cloud.getKey());
			// The insert below is skipped when an edge with this generated key already exists, so
			// repeating the call does not add a second edge under that key.
			childOf.setKey(generateKey(user.getKey(), cloud.getKey()));
			
			debug("createUser: childOf = ", childOf);

			if (driver.graphGetEdge("childOf", childOf.getKey(), ChildOf.class) == null) {
				driver.graphInsertEdge("childOf", childOf);
			}
		}

		// Storage is keyed by bezeqIdNumber and, when created, placed in the cloud found or
		// created above.
		StorageResponse storage = storageOperations.getStorage(user.getBezeqIdNumber(), user.getKey());


		if (storage == null) {
			StorageRequest storagein = new StorageRequest();
			storagein.setCloudKey(cloud.getKey());
			storagein.setKey(user.getBezeqIdNumber());
			storagein.setOwnerKey(newObjKey);
			storagein.setNewUser(userRequest.isNew());
			
			debug("createUser: storagein = ", storagein);

			StorageResponse createStorage = storageOperations.createStorage(storagein);

			// toBlocking().value() waits for root collection creation to finish, so createUser
			// returns only after the new storage has its collections; root collections are created
			// only together with a new storage.
			collectionOperations.createRootCollections(newObjKey, createStorage.getKey())
					.toBlocking()
					.value();
		}

		userResponse = new UserResponse();
		userResponse.copy(user);

		return userResponse;
	}

	/**
	 * Binds q to search-user.query and returns exetureQuery's result mapped to one UserResponse.
	 */
	public UserResponse searchUser(String q) throws ArangoDBException {
		entry("searchUser: q = ", q);

		Map<String, Object> params = Maps.newHashMap();
		params.put("q", q);

		UserResponse user = exetureQuery("search-user.query", params, UserResponse.class);

		exit("searchUser");
		return user;
	}
	
	/**
	 * Same pattern as searchUser; only the query name differs between this and the two single-key
	 * lookups below.
	 */
	public UserResponse getOperatorUser(String userKey) throws ArangoDBException {
		entry("getOperatorUser: userKey = ", userKey);

		Map<String, Object> params = Maps.newHashMap();
		params.put("userKey", userKey);

		UserResponse user = exetureQuery("get-operator-user.query", params, UserResponse.class);

		exit("getOperatorUser");
		return user;
	}

	public UserResponse getUser(String userKey) throws ArangoDBException {
		entry("getUser: userKey = ", userKey);

		Map<String, Object> params = Maps.newHashMap();
		params.put("userKey", userKey);

		UserResponse user = exetureQuery("get-user.query", params, UserResponse.class);

		exit("getUser");
		return user;
	}
	
	/**
	 * createUser calls this to decide whether the user document must be inserted.
	 */
	public UserResponse getSingleUser(String userKey) throws ArangoDBException {
		entry("getSingleUser: userKey = ", userKey);

		Map<String, Object> params = Maps.newHashMap();
		params.put("userKey", userKey);

		UserResponse user = exetureQuery("get-single-user.query", params, UserResponse.class);

		exit("getSingleUser");
		return user;
	}

	/**
	 * Runs the caller's query text and parameters unchanged, mapping every row to UserResponse.
	 */
	public List<UserResponse> getUsers(ObjectQuery query) throws ArangoDBException {
		entry("getUsers");

		List<UserResponse> users = exetureQueryList(query.getQuery(), query.getParams(), UserResponse.class);

		exit("getUsers");
		return users;
	}

	/**
	 * Same as getUsers except each row is mapped to UserStorageInfo.
	 */
	public List<UserStorageInfo> getUsersStorageInfo(ObjectQuery query) throws ArangoDBException {
		entry("getUsersStorageInfo");

		List<UserStorageInfo> users = exetureQueryList(query.getQuery(), query.getParams(), UserStorageInfo.class);

		exit("getUsersStorageInfo");
		return users;
	}

	/**
	 * doc carries the fields to apply, taken from the update's params; the result is whatever
	 * update-user.query returns.
	 */
	public UserResponse updateUser(ObjectUpdate update) throws ArangoDBException {
		entry("updateUser: update = ", update);

		Map<String, Object> params = Maps.newHashMap();
		params.put("userKey", update.getKey());
		params.put("doc", update.getParams());

		UserResponse user = exetureQuery("update-user.query", params, UserResponse.class);

		exit("updateUser");
		return user;
	}

	/**
	 * Binds exactly as updateUser does but runs update-operator-user.query.
	 */
	public UserResponse updateOperatorUser(ObjectUpdate update) throws ArangoDBException {
		entry("updateOperatorUser: update = ", update);

		Map<String, Object> params = Maps.newHashMap();
		params.put("userKey", update.getKey());
		params.put("doc", update.getParams());

		UserResponse user = exetureQuery("update-operator-user.query", params, UserResponse.class);

		exit("updateOperatorUser");
		return user;
	}

	/**
	 * The collect query must return path (entries with an optional verticle and edge), childOf and
	 * user; everything it lists is deleted, then the user, and the response is built from the user
	 * snapshot in that result.
	 */
	public UserResponse deleteUser(String userKey) throws ArangoDBException {
		entry("deleteUser: userKey = ", userKey);

		Map<String, Object> params = Maps.newHashMap();
		params.put("userKey", userKey);
		params.put("graphName", graphName);

		Object r = exetureQuery("collect-user-cloud-info.query", params, Object.class);
		JsonObject relations = JsonObject.mapFrom(r);

		debug("deleteUser: relations = ", relations);

		JsonArray paths = relations.getJsonArray("path");
		JsonArray childOf = relations.getJsonArray("childOf");
		// Read before any deletion so the response can still describe the removed user.
		User user = new User(relations.getJsonObject("user"));

		paths.forEach(path -> {
			JsonObject p = (JsonObject) path;

			debug("deleteUser: p = ", p);

			JsonObject verticle = p.getJsonObject("verticle");
			JsonObject edge = p.getJsonObject("edge");

			if (verticle != null) {
				String id = verticle.getString("_id");
				String key = verticle.getString("_key");

				// The target collection is picked by substring of the vertex _id, tested as
				// clouds, storages, collections, files in that order; e.g. an _id of storages/123
				// deletes key 123 from storages. Vertices from any other collection are left in
				// place.
				if(id.contains("clouds")) {
					delete("clouds", key, Cloud.class);
				} 
				else if (id.contains("storages")) {
					delete("storages", 
							key, Storage.class);
				} 
				else if (id.contains("collections")) {
					delete("collections", 
							key, Collection.class);
				} 
				else if (id.contains("files")) {
					delete("files", 
							key, File.class);
				}
			}

			// Each path edge is removed from ownsA whatever collection its vertex came from.
			if (edge != null) {
				delete("ownsA", edge.getString("_key"), OwnsA.class);
			} 
		});

		// childOf edges listed by the query are removed after every path record.
		childOf.forEach(child -> {
			JsonObject c = (JsonObject) child;

			String key = c.getString("_key");

			delete("childOf", key, ChildOf.class);
		});
		
		// The user vertex goes last, after every record found through it.
		delete("users", userKey, User.class);

		UserResponse userResponse = null;
		if (user != null) {
			userResponse = new UserResponse(user.toJsonObj());
		}

		exit("deleteUser");
		return userResponse;
	}

	/**
	 * The password is passed through User.hashString before binding, so the query compares against
	 * the transformed value; a null query result yields null, otherwise a response built from the
	 * user's JSON.
	 */
	public UserResponse loginUser(String email, String password) throws ArangoDBException {
		entry("loginUser: email = " + email);

		Map<String, Object> params = Maps.newHashMap();
		params.put("email", email);
		params.put("password", User.hashString(password));

		User user = exetureQuery("login-user.query", params, User.class);
		
		debug("loginUser: user = ", user);

		UserResponse userResponse = null;
		if (user != null) {
			userResponse = new UserResponse(user.toJsonObj());
		}

		exit("loginUser");
		return userResponse;
	}
}
