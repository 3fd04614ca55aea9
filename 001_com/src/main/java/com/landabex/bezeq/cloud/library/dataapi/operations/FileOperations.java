/*
 * Manages file documents and shares in an ArangoDB graph through the inherited driver. Creating a
 * file inserts a vertex in "files", then links it with an ownsA edge from the owner in "users" and
 * a containsA edge from a collection. Reads use named query files or caller-supplied queries, a
 * move swaps the containsA edge, and a delete removes the vertex together with its edges. Sharing
 * keeps a document in "shares" and stamps each listed collection and file with a permission and
 * that share's key. reshare, unshare and deleteShare find shares through that stamped key, so
 * createShare has to run before them.
 */
package com.landabex.bezeq.cloud.library.dataapi.operations;

import com.arangodb.ArangoCursor;
import com.arangodb.ArangoDBException;
import com.arangodb.entity.DocumentCreateEntity;
import com.arangodb.entity.DocumentUpdateEntity;
import com.arangodb.entity.VertexEntity;
import com.google.common.collect.Maps;
import com.landabex.bezeq.arangodb.driver.ArangoDBDriver;
import com.landabex.bezeq.cloud.entities.collection.Collection;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectMove;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectParent;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectQuery;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectUpdate;
import com.landabex.bezeq.cloud.entities.dataapi.info.FileInfo;
import com.landabex.bezeq.cloud.entities.edges.ContainsA;
import com.landabex.bezeq.cloud.entities.edges.OwnsA;
import com.landabex.bezeq.cloud.entities.file.File;
import com.landabex.bezeq.cloud.entities.share.Share;
import com.landabex.bezeq.cloud.library.commons.platform.Platform;
import com.landabex.bezeq.cloud.library.dataapi.representations.collection.CollectionContent;
import com.landabex.bezeq.cloud.library.dataapi.representations.file.FileRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.file.FileResponse;
import com.landabex.bezeq.cloud.library.dataapi.representations.share.ShareRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.share.ShareResponse;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * Declares no fields of its own; driver, graphName and helpers such as generateKey, delete,
 * exetureQuery and exetureQueryList are inherited from BaseDBOprtations.
 */
public class FileOperations extends BaseDBOprtations {

    public FileOperations(
        ArangoDBDriver driver,
        Platform platform) {
        super(driver, platform);
    }

    /**
     * The steps are ordered because both edges need the key the database assigns to the new
     * vertex. The inserts are separate driver calls, so an exception from an edge insert
     * propagates after the file vertex is already stored.
     */
    public FileResponse createFile(
            FileRequest filein) throws ArangoDBException {
        FileResponse fileOut = null;
        // Create file
        debug("createFile: filein = ", filein);
        File file = new File(filein.toJsonObj());
        debug("createFile: file = ", file);
        VertexEntity newFileDoc = driver.graphInsertVertex("files", file);
        // The database assigns the key, so it is copied back onto the entity before the response
        // is built and before the edges use it.
        String newObjKey = newFileDoc.getKey();
        file.setKey(newObjKey);
        debug("createFile: file = ", file);
        // Build Response

        fileOut = new FileResponse();
        debug("createFile: creation -> fileOut = ", fileOut);
        // A failure in copy is only logged here; the method carries on and returns the response in
        // whatever state copy left it.
        try {
            fileOut.copy(file);
        } catch (Throwable e) {
            exception("createFile::Exception:", e);
        }
        debug("createFile: fileOut = ", fileOut);
        // Create Owner Edge
        OwnsA ownsA = new OwnsA();
        // The edge key comes from generateKey over the owner key and the new file key.
        ownsA.setKey(generateKey(file.getOwnerKey(), file.getKey()));
        ownsA.setFrom("users", file.getOwnerKey());
        ownsA.setTo("files", file.getKey());
        debug("createFile: ownA = ", ownsA);
        driver.graphInsertEdge("ownsA", ownsA);
        // Create Container Edge
        ContainsA containsA = new ContainsA();
        String collectionKey = filein.getParentKey();
        debug("createFile: collectionKey = ", collectionKey);
        // Without an explicit parent, the file goes into one of the owner's default collections
        // chosen by type: AUDIO to music, IMAGE or VIDEO to gallery, any other type to docs. For
        // example, a VIDEO with no parent is linked from the gallery collection. The type is
        // compared through equals on file.getType(), so it must be non-null on this path.
        if  ( filein.getParentKey() == null ) {
            if ( file.getType().equals("AUDIO")) {
                collectionKey = getUserMusicCollection(filein.getOwnerKey());
            } else {
                if ( file.getType().equals("IMAGE") || file.getType().equals("VIDEO")) {
                    collectionKey = getUserGalleryCollection(filein.getOwnerKey());
                } else {
                    collectionKey = getUserDocsCollection(filein.getOwnerKey());
                }
            }
        }
        debug("createFile: collectionKey = ", collectionKey);
        // Uses the same key pattern as the owner edge, with the collection key in place of the
        // owner key.
        containsA.setKey (generateKey(collectionKey, file.getKey()));
        containsA.setFrom("collections", collectionKey);
        containsA.setTo("files", file.getKey());
        debug("createFile: containsA = ", containsA);
        driver.graphInsertEdge("containsA", containsA);
        // return response
        return fileOut;
    }

    /**
     * Binds fileKey and userKey into the stored get-file.query and keeps only the first row;
     * returns null when the query yields nothing.
     */
    public FileResponse getFile(String fileKey, String userKey) throws ArangoDBException {
        Map<String, Object> params = Maps.newHashMap();
        params.put("fileKey", fileKey);
        params.put("userKey", userKey);
        FileResponse fileResponse = null;
        ArangoCursor<FileResponse> arangoCursorAsync = driver.execute("get-file.query", params, FileResponse.class);
        if ( arangoCursorAsync.hasNext() ) {
            fileResponse = arangoCursorAsync.next();
        }
        return fileResponse;
    }

    /**
     * Passes the caller's query text and bind parameters straight through, mapping each row to
     * FileResponse.
     */
    public List<FileResponse> getFiles(ObjectQuery query) {
        List<FileResponse> list = exetureQueryList(query.getQuery(), query.getParams(), FileResponse.class);
        return list;
    }

    /**
     * Same pass-through as getFiles, but each row is mapped to whatever class the caller supplies.
     */
    public <T> List<T> getFilesTemplate(ObjectQuery query, Class<T> cls) {
        List<T> list = exetureQueryList(query.getQuery(), query.getParams(), cls);
        return list;
    }

    /**
     * Finds the file's current container via get-file-parent.query, deletes that containsA edge,
     * then inserts one from the destination collection. Only the first parent row is used. If
     * there is none, no edge is deleted, the new edge is still inserted and null is returned;
     * otherwise the response carries the file from the parent row.
     */
    public FileResponse moveFile(ObjectMove move) throws ArangoDBException {
        FileResponse fileResponse = null;
        Map<String, Object> params = Maps.newHashMap();
        params.put("fileKey", move.getSourceKey());
        params.put("graphName", graphName);
        ArangoCursor<ObjectParent> parents = driver.execute("get-file-parent.query", params, ObjectParent.class);
        if ( parents.hasNext()) {
            ObjectParent parent = parents.next();
            fileResponse = new FileResponse();
            fileResponse.copy(parent.getFile());
            String key = parent.getContainsa().getKey();
            if ( key != null ) {
                driver.graphDeleteEdge("containsA", key);
            }
        }
        // Override relation
        ContainsA containsA = new ContainsA();
        // The new edge key is built from destination and source keys, the same pattern createFile
        // uses for a container edge.
        containsA.setKey (generateKey(move.getDestinationKey(), move.getSourceKey()));
        containsA.setFrom("collections", move.getDestinationKey());
        containsA.setTo("files", move.getSourceKey());
        driver.graphInsertEdge("containsA", containsA);
        return fileResponse;
    }

    /**
     * Applies update.getParams() as a partial update of the files document, then builds the
     * response from the new document the driver returns.
     */
    public FileResponse updateFile(ObjectUpdate update) throws ArangoDBException {
        Map<String, Object> params = Maps.newHashMap();
        params.put("fileKey", update.getKey());
        FileResponse fileOut = null;
        DocumentUpdateEntity<Map<String, Object>> documentUpdateEntity = driver.update("files", update.getKey(), update.getParams());
        JsonObject jsonObject = new JsonObject(documentUpdateEntity.getNew());
        debug("updateFile: jsonObject = ", jsonObject);
        fileOut = new FileResponse(jsonObject);
        return fileOut;
    }

    public FileResponse deleteFile(String fileKey, String userKey) throws ArangoDBException {
        Map<String, Object> params = Maps.newHashMap();
        params.put("fileKey", fileKey);
        params.put("userKey", userKey);
        // A single query returns the file, its ownsA edge and its containsA edges together, so
        // every delete below works from that one snapshot.
        Object r = exetureQuery("collect-file-info.query", params, Map.class);
        JsonObject info = JsonObject.mapFrom(r);
        debug("deleteFile: info = ", info);
        // Defaults to an empty object when the result has no "file" entry.
        JsonObject file = info.getJsonObject("file", new JsonObject());
        JsonObject ownsA = info.getJsonObject("ownsA");
        JsonArray containsA = info.getJsonArray("containsA");
        if (file == null) {
            return null;
        }
        FileResponse out = new FileResponse(file);
        // The vertex is deleted first, then the owner edge when one was found, then every
        // container edge.
        delete("files", file.getString("_key"), File.class);
        if (ownsA != null) {
            delete("ownsA", ownsA.getString("_key"), OwnsA.class);
        }
        debug("deleteFile: containsA = ", containsA);
        // A file linked from several collections loses all of those links. The query must return a
        // containsA array here, possibly empty, for the loop to run.
        for (Object ca : containsA) {
            JsonObject containsa = (JsonObject)ca;
            delete("containsA", containsa.getString("_key"), ContainsA.class);
        }
        // Returns null when the response built from the file object carries no key.
        return out.getKey() == null ? null : out;
    }

    /**
     * Sets each listed collection and file to PUBLIC_VIEW, reads back the shareKey it carries, and
     * merges the request's collection and file keys into that share's lists before writing the
     * share back. Because removeAll runs before addAll, a key already present moves to the end
     * instead of being duplicated: lists [a, b] with request [b, c] become [a, b, c].
     */
    public ShareResponse reshare(ShareRequest request) throws ArangoDBException {
        ShareResponse shareResponse = null;
        String shareKey = null;
        for (String collectionKey : request.getCollections()) {
            Map<String, Object> params = Maps.newHashMap();
            params.put("permission", "PUBLIC_VIEW");
            driver.update("collections", collectionKey, params).getNew();
            // Reads the collection back to learn which share it belongs to; it must already carry
            // a shareKey written by createShare.
            Collection c = driver.get("collections", collectionKey, Collection.class);
            shareKey = c.getShareKey();
            Share share = driver.get("shares", shareKey, Share.class);
            List<String> lst = share.getCollections();
            lst.removeAll(request.getCollections());
            lst.addAll(request.getCollections());
            lst = share.getFiles();
            lst.removeAll(request.getFiles());
            lst.addAll(request.getFiles());
            driver.update("shares", shareKey, share);
        }
        for (String fileKey : request.getFiles()) {
            Map<String, Object> params = Maps.newHashMap();
            params.put("permission", "PUBLIC_VIEW");
            driver.update("files", fileKey, params).getNew();
            // Same lookup as for collections, reading the shareKey stored on the file.
            File f = driver.get("files", fileKey, File.class);
            shareKey = f.getShareKey();
            Share share = driver.get("shares", shareKey, Share.class);
            List<String> lst = share.getCollections();
            lst.removeAll(request.getCollections());
            lst.addAll(request.getCollections());
            lst = share.getFiles();
            lst.removeAll(request.getFiles());
            lst.addAll(request.getFiles());
            driver.update("shares", shareKey, share);
        }
        // shareKey holds the key read for the last item processed, so only that share is returned.
        // With both request lists empty it stays null and null is returned.
        if ( shareKey != null) {
            shareResponse = getShare(shareKey);
        }
        return shareResponse;
    }

    /**
     * Mirrors reshare: items become PRIVATE and the request's keys are only removed from the share
     * lists, so the share document remains even when its lists end up empty. The returned share is
     * again the one reached through the last item processed.
     */
    public ShareResponse unshare(ShareRequest request) throws ArangoDBException {
        ShareResponse shareResponse = null;
        String shareKey = null;
        for (String collectionKey : request.getCollections()) {
            Map<String, Object> params = Maps.newHashMap();
            params.put("permission", "PRIVATE");
            driver.update("collections", collectionKey, params).getNew();
            Collection c = driver.get("collections", collectionKey, Collection.class);
            shareKey = c.getShareKey();
            Share share = driver.get("shares", shareKey, Share.class);
            List<String> lst = share.getCollections();
            lst.removeAll(request.getCollections());
            lst = share.getFiles();
            lst.removeAll(request.getFiles());
            driver.update("shares", shareKey, share);
        }
        for (String fileKey : request.getFiles()) {
            Map<String, Object> params = Maps.newHashMap();
            params.put("permission", "PRIVATE");
            driver.update("files", fileKey, params).getNew();
            File f = driver.get("files", fileKey, File.class);
            shareKey = f.getShareKey();
            Share share = driver.get("shares", shareKey, Share.class);
            List<String> lst = share.getCollections();
            lst.removeAll(request.getCollections());
            lst = share.getFiles();
            lst.removeAll(request.getFiles());
            driver.update("shares", shareKey, share);
        }
        if ( shareKey != null) {
            shareResponse = getShare(shareKey);
        }
        return shareResponse;
    }

    /**
     * The share is inserted first because its database key is written onto every listed collection
     * and file, together with the requested permission.
     */
    public ShareResponse createShare(ShareRequest request) throws ArangoDBException {
        ShareResponse share = null;
        // Create Share
        Share shareObj = new Share(request.toJsonObj());
        // For FAMILY_VIEW or FAMILY_EDIT, the rows of get-cloud-users.query for the owner become
        // the share's effected list. Any other permission leaves that list as built from the
        // request.
        if ("FAMILY_VIEW".equals(request.getPermission()) || "FAMILY_EDIT".equals(request.getPermission())) {
            Map<String, Object> paramss = Maps.newHashMap();
            paramss.put("ownerKey", request.getOwnerKey());
            ArangoCursor<String> userResponses = driver.execute("get-cloud-users.query", paramss, String.class);
            shareObj.setEffected(userResponses.asListRemaining());
        }
        DocumentCreateEntity<Share> insert = driver.insert("shares", shareObj);
        share = new ShareResponse();
        share.setId(insert.getId());
        share.setKey(insert.getKey());
        for (String collectionKey : request.getCollections()) {
            Map<String, Object> params = Maps.newHashMap();
            params.put("permission", request.getPermission());
            params.put("shareKey", insert.getKey());
            driver.update("collections", collectionKey, params).getNew();
        }
        for (String fileKey : request.getFiles()) {
            Map<String, Object> params = Maps.newHashMap();
            params.put("permission", request.getPermission());
            params.put("shareKey", insert.getKey());
            driver.update("files", fileKey, params).getNew();
        }
        return share;
    }

    /**
     * Binds the share key and graph name into get-share.query and returns the first row, or null
     * when nothing matches.
     */
    public ShareResponse getShare(String shareKey) throws ArangoDBException {
        Map<String, Object> params = Maps.newHashMap();
        params.put("shareKey", shareKey);
        params.put("graphName", graphName);
        ShareResponse shareResponse = null;
        ArangoCursor<ShareResponse> arangoCursorAsync = driver.execute("get-share.query", params, ShareResponse.class);
        if ( arangoCursorAsync.hasNext() ) {
            shareResponse = arangoCursorAsync.next();
        }
        return shareResponse;
    }

    public List<ShareResponse> getShares(ObjectQuery query) {
        List<ShareResponse> list = exetureQueryList(query.getQuery(), query.getParams(), ShareResponse.class);
        return list;
    }

    /**
     * Partial update of the shares document; the response is built from the new document the
     * driver returns.
     */
    public ShareResponse updateShare(ObjectUpdate update) throws ArangoDBException {
        ShareResponse shareOut = null;
        DocumentUpdateEntity<Map<String, Object>> documentUpdateEntity = driver.update("shares", update.getKey(), update.getParams());
        JsonObject jsonObject = new JsonObject(documentUpdateEntity.getNew());
        debug("updateShare: jsonObject = ", jsonObject);
        shareOut = new ShareResponse(jsonObject);
        return shareOut;
    }

    /**
     * Loads the share first to learn its member collections and files, resets each one to PRIVATE
     * with a null shareKey, then deletes the share document and returns the view read before
     * deletion. The share must exist, because the loops read members from the result of getShare.
     */
    public ShareResponse deleteShare(String shareKey, String userKey) throws ArangoDBException {
        ShareResponse share = getShare(shareKey);
        for (CollectionContent collection : share.getCollections() ) {

            Map<String, Object> params = Maps.newHashMap();
            params.put("permission", "PRIVATE");
            params.put("shareKey", null);
            driver.update("collections", collection.getCollection().getKey(), params).getNew();

        }
        for (FileInfo file : share.getFiles() ) {

            Map<String, Object> params = Maps.newHashMap();
            params.put("permission", "PRIVATE");
            params.put("shareKey", null);
            driver.update("files", file.getKey() , params).getNew();

        }
        delete("shares", shareKey, Share.class);
        return share;
    }

}
