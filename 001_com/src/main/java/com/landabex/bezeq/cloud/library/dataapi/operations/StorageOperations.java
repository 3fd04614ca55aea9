/*
 * Stores storage vertices in "storages" and wires each new one into the graph with an ownsA edge
 * from its owner in "users" and a containsA edge from a cloud in "clouds". Reads go through
 * get-storage.query or caller-supplied queries, and updates are partial document updates. Deletion
 * is delegated entirely to delete-storage.query, and the first row it returns becomes the
 * response.
 */
package com.landabex.bezeq.cloud.library.dataapi.operations;

import com.arangodb.ArangoCursor;
import com.arangodb.ArangoDBException;
import com.arangodb.entity.DocumentUpdateEntity;
import com.arangodb.entity.VertexEntity;
import com.google.common.collect.Maps;
import com.landabex.bezeq.arangodb.driver.ArangoDBDriver;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectQuery;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectUpdate;
import com.landabex.bezeq.cloud.entities.edges.ContainsA;
import com.landabex.bezeq.cloud.entities.edges.OwnsA;
import com.landabex.bezeq.cloud.entities.storage.Storage;
import com.landabex.bezeq.cloud.library.commons.platform.Platform;
import com.landabex.bezeq.cloud.library.dataapi.representations.storage.StorageRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.storage.StorageResponse;

import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;

public class StorageOperations extends BaseDBOprtations {

    public StorageOperations(
        ArangoDBDriver driver,
        Platform platform) {
        super(driver, platform);
    }

    public StorageResponse createStorage(
        StorageRequest storagein) throws ArangoDBException {
        StorageResponse storageOut = null;
        // Create storage
        Storage storage  = new Storage(storagein.toJsonObj());
        debug("createStorage: storage = ", storage);
        if ( storagein.isNewUser() ) {
        }
        // An unnamed storage takes its name from the bundle resource defaultStorageName before the
        // insert, so both the stored document and the response carry that name.
        if ( storage.getName() == null ) {
            storage.setName(bundle.getResource("defaultStorageName"));
        }
        // The key is assigned here and set back on the entity, since the response and both edges
        // depend on it.
        VertexEntity newStorageDoc = driver.graphInsertVertex("storages", storage);
        String newObjKey = newStorageDoc.getKey();
        storage.setKey(newObjKey);
        debug("createStorage: storage = ", storage);
        storageOut = new StorageResponse ();
        storageOut.copy(storage);
        // Create Owner Edge
        OwnsA ownsA = new OwnsA();
        ownsA.setKey(generateKey(storage.getOwnerKey(), storage.getKey()));
        ownsA.setFrom("users", storage.getOwnerKey());
        ownsA.setTo("storages", storage.getKey());
        debug("createStorage: ownsA = ", ownsA);
        driver.graphInsertEdge("ownsA", ownsA);
        // Create Container Edge
        ContainsA containsA = new ContainsA();
        // The container edge takes the cloud key from the request, not from the stored entity.
        // Cloud key C and new storage key S give an edge from cloud C to storage S, keyed by
        // generateKey(C, S).
        containsA.setKey (generateKey(storagein.getCloudKey(), storage.getKey()));
        containsA.setFrom("clouds", storagein.getCloudKey());
        containsA.setTo("storages", storage.getKey());
        driver.graphInsertEdge("containsA", containsA);
        return storageOut;
    }

    /**
     * Binds storageKey and userKey into get-storage.query and returns the first row, or null when
     * the query yields nothing.
     */
    public StorageResponse getStorage(String storageKey, String userKey) throws ArangoDBException {
        Map<String, Object> params = Maps.newHashMap();
        params.put("storageKey", storageKey);
        params.put("userKey", userKey);
        StorageResponse storageResponse = null;
        ArangoCursor<StorageResponse> arangoCursorAsync = driver.execute("get-storage.query", params, StorageResponse.class);
        if ( arangoCursorAsync.hasNext() ) {
            storageResponse = arangoCursorAsync.next();
        }
        return storageResponse;
    }

    /**
     * Passes the caller's query text and bind parameters through and maps each row to
     * StorageResponse.
     */
    public List<StorageResponse> getStorages(ObjectQuery query) throws ArangoDBException {
        List<StorageResponse> list = exetureQueryList(query.getQuery(), query.getParams(), StorageResponse.class);
        return list;
    }

    /**
     * Partial update of the storages document; the response is built from the new document the
     * driver returns.
     */
    public StorageResponse updateStorage(ObjectUpdate update) throws ArangoDBException {
        Map<String, Object> params = Maps.newHashMap();
        params.put("storageKey", update.getKey());
        StorageResponse storageOut = null;
        DocumentUpdateEntity<Map<String, Object>> documentUpdateEntity = driver.update("storages", update.getKey(), update.getParams());
        JsonObject jsonObject = new JsonObject(documentUpdateEntity.getNew());
        debug("updateStorage: jsonObject = ", jsonObject);
        storageOut = new StorageResponse(jsonObject);
        return storageOut;
    }

    /**
     * Only the first row returned by delete-storage.query is used. When the query returns no row,
     * old stays null and copy is called with null.
     */
    public StorageResponse deleteStorage(String storageKey) throws ArangoDBException {
        StorageResponse out = null;
        Map<String, Object> params = Maps.newHashMap();
        params.put("storageKey", storageKey);
        Storage old = null;
        ArangoCursor<Storage> doc = driver.execute("delete-storage.query", params, Storage.class);
        if ( doc.hasNext() ) {
            old = doc.next();
        }
        out = new StorageResponse();
        out.copy(old);
        return out;
    }

}
