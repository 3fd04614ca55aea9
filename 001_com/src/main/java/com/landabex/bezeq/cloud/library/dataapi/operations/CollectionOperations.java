/*
 * Manages collections (folders) as vertices in an ArangoDB graph. The "containsA" edges link a
 * collection to its files, its child collections, or the storage it sits in, and "ownsA" edges
 * link a user to a collection. Edge keys come from generateKey(parentKey, childKey), so removal
 * and move code can rebuild the key of an edge it created and delete it without a lookup. Reads
 * run named query files with bind parameters, while writes go through the driver's graph and
 * document calls. Everything runs synchronously except createRootCollections, which chains
 * createCollection over three fixed root folders.
 */
package com.landabex.bezeq.cloud.library.dataapi.operations;

import com.arangodb.ArangoCursor;
import com.arangodb.ArangoDBException;
import com.arangodb.entity.DocumentUpdateEntity;
import com.arangodb.entity.VertexEntity;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.landabex.bezeq.arangodb.driver.ArangoDBDriver;
import com.landabex.bezeq.cloud.entities.collection.Collection;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectMove;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectParent;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectQuery;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectUpdate;
import com.landabex.bezeq.cloud.entities.dataapi.info.DDNObjectInfo;
import com.landabex.bezeq.cloud.entities.edges.ContainsA;
import com.landabex.bezeq.cloud.entities.edges.OwnsA;
import com.landabex.bezeq.cloud.entities.file.File;
import com.landabex.bezeq.cloud.library.commons.platform.Platform;
import com.landabex.bezeq.cloud.library.dataapi.representations.collection.CollectionContent;
import com.landabex.bezeq.cloud.library.dataapi.representations.collection.CollectionItemsRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.collection.CollectionRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.collection.CollectionResponse;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Single;

public class CollectionOperations extends BaseDBOprtations{


	public CollectionOperations(ArangoDBDriver driver, Platform platform) {
		super(driver, platform);
	}

	/**
	 * Inserts one collection-to-file containsA edge per id in the add list, then deletes the edge
	 * whose key is generateKey(collectionKey, fileId) for each id in the remove list. Adds run
	 * before removes, so an id given in both lists ends with no edge. The response variable is
	 * never assigned, so the method returns null.
	 */
	public CollectionResponse addRemoveCollectionFiles(CollectionItemsRequest collectionin) throws ArangoDBException {
		CollectionResponse collectionOut = null;
		
		// The add and remove lists must be non-null, because isEmpty is called on them directly;
		// an empty list simply skips that phase.
		if (!collectionin.getAddItemsIds().isEmpty()) {
			collectionin.getAddItemsIds().forEach((String fileId) -> {

				ContainsA containsA = new ContainsA();
				containsA.setKey(generateKey(collectionin.getKey(),fileId));
				containsA.setFrom("collections", collectionin.getKey());
				containsA.setTo("files", fileId);

				debug("addRemoveCollectionFiles: adding: containsA = ", containsA);
				driver.graphInsertEdge("containsA", containsA);
			});
		}

		if (!collectionin.getRemoveItemsIds().isEmpty()) {
			collectionin.getRemoveItemsIds().forEach((String fileId) -> {
				String edgeKey = generateKey(collectionin.getKey(),fileId);

				debug("addRemoveCollectionFiles: removeing: edgeKey = ", edgeKey);
				driver.graphDeleteEdge("containsA", edgeKey);
			});
		}
		return collectionOut;

	}

	/**
	 * Works like addRemoveCollectionFiles, except the targets are vertices in "collections", which
	 * nests one collection inside another.
	 */
	public CollectionResponse addRemoveCollectionCollections(CollectionItemsRequest collectionin) throws ArangoDBException {
		CollectionResponse collectionOut = null;
	
		if (!collectionin.getAddItemsIds().isEmpty()) {
			collectionin.getAddItemsIds().forEach((String collectionId) -> {

				ContainsA containsA = new ContainsA();
				containsA.setKey(generateKey(collectionin.getKey(),collectionId));
				containsA.setFrom("collections", collectionin.getKey());
				containsA.setTo("collections", collectionId);

				debug("addRemoveCollectionFiles: adding: containsA = ", containsA);
				driver.graphInsertEdge("containsA", containsA);
			});
		}

		if (!collectionin.getRemoveItemsIds().isEmpty()) {
			collectionin.getRemoveItemsIds().forEach((String collectionId) -> {
				String edgeKey = generateKey(collectionin.getKey(),collectionId);

				debug("addRemoveCollectionFiles: removeing: edgeKey = ", edgeKey);
				driver.graphDeleteEdge("containsA", edgeKey);
			});
		}

		return collectionOut;

	}


	/**
	 * Inserts the collection vertex, then adds an ownsA edge from the owner, a containsA edge from
	 * the parent collection or the storage, and one containsA edge to each listed file. The
	 * response is copied before any edge exists, so it reflects only the stored vertex.
	 */
	public CollectionResponse createCollection(CollectionRequest collectionin) throws ArangoDBException {
		CollectionResponse collectionOut = null;
		Collection collection = new Collection(collectionin.toJsonObj());

		// The vertex must be inserted first: its returned key overwrites the local key, and every
		// edge key below embeds that key.
		VertexEntity newCollectionDoc = driver.graphInsertVertex("collections", collection);
		String newObjKey = newCollectionDoc.getKey();
		collection.setKey(newObjKey);
		debug("createCollection: collection = ", collection);

		collectionOut = new CollectionResponse();
		collectionOut.copy(collection);

		OwnsA ownaA = new OwnsA();
		ownaA.setKey(generateKey(collection.getOwnerKey(), collection.getKey()));
		ownaA.setFrom("users", collection.getOwnerKey());
		ownaA.setTo("collections", collection.getKey());

		debug("createCollection: ownA = ", ownaA);
		driver.graphInsertEdge("ownsA", ownaA);

		// A collection without a parent hangs directly under the storage
		ContainsA containsA = new ContainsA();
		// With parentKey null, the edge key becomes generateKey(storageKey, newKey) rather than
		// generateKey(parentKey, newKey).
		if (collectionin.getParentKey() == null) {
			containsA.setFrom("storages", collectionin.getStorageKey());
			containsA.setKey(generateKey(collectionin.getStorageKey(), collection.getKey()));
		}
		else {
			containsA.setFrom("collections", collectionin.getParentKey());
			containsA.setKey(generateKey(collectionin.getParentKey(), collection.getKey()));
		}

		containsA.setTo("collections", collection.getKey());
		driver.graphInsertEdge("containsA", containsA);

		// getFiles() must return a list, not null; an empty list skips edge creation.
		if (!collectionin.getFiles().isEmpty()) {

			List<String> files = collectionin.getFiles();
			for (String fileKey : files) {
				ContainsA filesContainsA = new ContainsA();
				String fileCollKey = generateKey(collection.getKey(),fileKey);

				filesContainsA.setFrom("collections", collection.getKey());
				filesContainsA.setTo("files", fileKey);
				filesContainsA.setKey(fileCollKey);

				driver.graphInsertEdge("containsA", filesContainsA);
			}
		}
		else {
			debug("createCollection: No files to add to the collection.");
		}

		return collectionOut;
	}


	/**
	 * Binds both keys into the query and returns only the first row of the cursor; it returns null
	 * when the query yields no rows and ignores any further rows.
	 */
	public CollectionResponse getCollection(String collectionKey, String userKey) throws ArangoDBException {
		Map<String, Object> params = Maps.newHashMap();

		params.put("collectionKey", collectionKey);
		params.put("userKey", userKey);
 
		CollectionResponse collectionResponse=null;
		
	    ArangoCursor<CollectionResponse> arangoCursorAsync = driver.execute("get-collection.query", params, CollectionResponse.class);

	    if (arangoCursorAsync.hasNext()) {
	    	
	    	collectionResponse = arangoCursorAsync.next();
	    }

		return collectionResponse;
	}


	/**
	 * Looks up the source's current parent through a query, deletes that containsA edge, then
	 * links the source under the destination. Example: moving C from A to B deletes the edge the
	 * query reports and inserts an edge keyed generateKey(B, C). The new edge is inserted even
	 * when no parent row is found.
	 */
	public CollectionResponse moveCollection(ObjectMove  move) throws ArangoDBException {
		CollectionResponse collectionResponse = null;

		Map<String, Object> params = Maps.newHashMap();

		params.put("collectionKey", move.getSourceKey());
		params.put("graphName", graphName);

		ArangoCursor<ObjectParent> parents = driver.execute("get-collection-parent.query", params, ObjectParent.class);
		debug("moveCollection: parents has = ", parents.hasNext());
		debug("moveCollection: parents = ", parents);
		if (parents.hasNext()) {
			ObjectParent parent = parents.next();
			debug("moveCollection: parent = ", parent);
			collectionResponse =  new CollectionResponse();
			// The returned response describes the former parent collection, not the moved one, and
			// stays null when there was no parent.
			collectionResponse.copy(parent.getCollection());

			String key = parent.getContainsa().getKey();
			// A parent row whose edge key is null leaves its old containsA edge in place, so the
			// source then has two parents.
			if (key != null) {
				driver.graphDeleteEdge("containsA", key);
			}
		}

		ContainsA containsA = new ContainsA();
		containsA.setKey(generateKey(move.getDestinationKey(), move.getSourceKey()));
		containsA.setFrom("collections", move.getDestinationKey());
		containsA.setTo("collections", move.getSourceKey());
		driver.graphInsertEdge("containsA", containsA);

		return collectionResponse;
	}

	public CollectionContent getCollectionContent(String collectionKey) throws ArangoDBException {

		Map<String, Object> params = Maps.newHashMap();

		params.put("collectionKey", collectionKey);
		params.put("graphName", graphName);
		
		// The whole query result is mapped into one CollectionContent object.
		CollectionContent content = exetureQuery("get-collection-content.query", params, CollectionContent.class);
		

		debug("getCollectionContent: content = ", content);
		return content;
	}

	/**
	 * Runs query text and parameters supplied by the caller and maps each result row to a
	 * CollectionResponse.
	 */
	public List<CollectionResponse> getCollections(ObjectQuery query) {
		List<CollectionResponse> list = exetureQueryList(query.getQuery(), query.getParams(), CollectionResponse.class);

		return list;
	}

	public CollectionResponse updateCollection(ObjectUpdate update) throws ArangoDBException {
		Map<String, Object> params = Maps.newHashMap();

		params.put("collectionKey", update.getKey());

		CollectionResponse collectionOut = null;
		// Applies update.getParams() as the new field values of the document with the given key.
		DocumentUpdateEntity<Map<String, Object>> documentUpdateEntity = driver.update("collections",
				update.getKey(), update.getParams());

		// The response is built from the document state returned after the update, not from the
		// submitted params.
		JsonObject jsonObject = new JsonObject(documentUpdateEntity.getNew());

		debug("updateCollection: jsonObject = ", jsonObject);
		
		collectionOut = new CollectionResponse(jsonObject);
		
		return collectionOut;
	}

	/**
	 * Uses one query to gather three arrays: "path" for the descendant vertices and edges, "ownsA"
	 * for ownership edges, and "self" for the collection and its own containsA edge. With
	 * onlyCollection true, only the self entries are deleted, and any descendants and ownsA edges
	 * remain.
	 */
	public CollectionResponse deleteCollection(String collectionKey, String userKey, boolean onlyCollection) throws ArangoDBException {			
		Map<String, Object> params = Maps.newHashMap();

		params.put("collectionKey", collectionKey);
		params.put("userKey", userKey);
		params.put("graphName", graphName);
		Object r = exetureQuery("collect-collection-info.query", params, Map.class);

		JsonObject info = JsonObject.mapFrom(r);

		debug("deleteCollection: info = ", info);
		
		JsonArray paths = info.getJsonArray("path");

		JsonArray owners = info.getJsonArray("ownsA");

		JsonArray selfs =  info.getJsonArray("self");

		CollectionResponse out =  new CollectionResponse();
		List<String> ddnObjs = Lists.newArrayList();

		if (!onlyCollection) {
			// Each path element can carry a vertex, an edge, or both, and each part present is
			// deleted on its own.
			paths.forEach(path ->{
				JsonObject p = (JsonObject)path;

				JsonObject verticle = p.getJsonObject("verticle");
				JsonObject edge = p.getJsonObject("edge");
				if (verticle != null) {
					String id = verticle.getString("_id");
					debug("deleteCollection: id = ", id);
					String key=verticle.getString("_key");
					// The vertex type is found by a substring test on _id, which has the form
					// "<collection>/<key>", so "collections/42" is deleted as a collection.
					if (id.contains("collections")) {
						delete("collections", key, Collection.class);
					}
					else if (id.contains("files")) {
						JsonObject ddn = verticle.getJsonObject("ddn");

						// Collect the stored object ids of the file for removal by the caller
						DDNObjectInfo ddnObjectInfo = ddn.mapTo(DDNObjectInfo.class);
						if(ddnObjectInfo.getOriginalId() != null ) {
							ddnObjs.add(ddnObjectInfo.getOriginalId());
						}
						if(ddnObjectInfo.getThumbnailId() != null ) {
							ddnObjs.add(ddnObjectInfo.getThumbnailId());
						}
						if(ddnObjectInfo.getPreviewId() != null ) {
							ddnObjs.add(ddnObjectInfo.getPreviewId());
						}
						if(ddnObjectInfo.getDisplayId() != null ) {
							ddnObjs.add(ddnObjectInfo.getDisplayId());
						}

						delete("files", key, File.class);
					}
				}
				if (edge != null) {
					delete("containsA", edge.getString("_key"), ContainsA.class);
				}
			});
			out.setDdnObjs(ddnObjs);

			owners.forEach(ow -> {
				JsonObject ownsa = (JsonObject)ow;
				delete("ownsA", ownsa.getString("_key"), OwnsA.class);
			});

		}
		
		// Every self entry deletes its collection vertex and its containsA edge. The response
		// copies each one in turn, so with several entries the last one wins.
		selfs.forEach(s -> {
			JsonObject self = (JsonObject)s;
			Collection col = new Collection(self.getJsonObject("collection"));
			out.copy(col);
			JsonObject collection = self.getJsonObject("collection");
			delete("collections", collection.getString("_key"), Collection.class);
			JsonObject containsA = self.getJsonObject("containsA");
			// The self containsA object must be present; a missing one would make getString throw.
			delete("containsA", containsA.getString("_key"), ContainsA.class);
		});
	
		// A null key means no self entry was processed, so null signals that nothing was found to
		// delete.
		return out.getKey() != null ? out : null;
	}
	

	/**
	 * Builds requests for three locked ROOT_FOLDER collections, music, gallery and documents. Each
	 * takes its name from the resource bundle and its key from the owner, and sits directly under
	 * the storage because no parent key is set.
	 */
	public Single<List<CollectionResponse>> createRootCollections(String ownerKey, String storageKey) throws ArangoDBException {
		
		
		CollectionRequest folder1 = new CollectionRequest();
		folder1.setName(bundle.getResource("musicFolderName"));
		folder1.setKey(getUserMusicCollection(ownerKey));
		folder1.setOwnerKey(ownerKey);
		folder1.setStorageKey(storageKey);
		folder1.setType("ROOT_FOLDER");
		folder1.setSubType("ROOT_MUSIC");
		folder1.setLock(true);

		
		CollectionRequest folder2 = new CollectionRequest();
		folder2.setName(bundle.getResource("galleryFolderName"));
		folder2.setKey(getUserGalleryCollection(ownerKey));
		folder2.setOwnerKey(ownerKey);
		folder2.setStorageKey(storageKey);
		folder2.setType("ROOT_FOLDER");
		folder2.setSubType("ROOT_GALLERY");
		folder2.setLock(true);

		
		CollectionRequest folder3 = new CollectionRequest();
		folder3.setName(bundle.getResource("documentsFolderName"));
		folder3.setKey(getUserDocsCollection(ownerKey));
		folder3.setOwnerKey(ownerKey);
		folder3.setStorageKey(storageKey);
		folder3.setType("ROOT_FOLDER");
		folder3.setSubType("ROOT_DOCS");
		folder3.setLock(true);
		
		
		// The Observable chain is lazy, so no collection is created until the Single is
		// subscribed, and each subscription creates all three again. A runtime exception from
		// createCollection ends the Single with an error, and folders created before the failure
		// remain.
		return Observable.from(Lists.newArrayList(folder1, folder2, folder3)).map(this::createCollection).toList().toSingle() ;
		
	}



}
