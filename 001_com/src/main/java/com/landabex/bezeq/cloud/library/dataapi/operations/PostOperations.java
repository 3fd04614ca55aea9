/*
 * Stores posts as vertices in "posts" and, on creation, links each one to its owner with an ownsA
 * edge from "users". The other methods read, query, update and delete the post document by its
 * key. Updates and deletes return the document state that the driver reports back.
 */
package com.landabex.bezeq.cloud.library.dataapi.operations;

import com.arangodb.ArangoDBException;
import com.arangodb.entity.DocumentDeleteEntity;
import com.arangodb.entity.DocumentUpdateEntity;
import com.arangodb.entity.VertexEntity;
import com.google.common.collect.Maps;
import com.landabex.bezeq.arangodb.driver.ArangoDBDriver;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectQuery;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectUpdate;
import com.landabex.bezeq.cloud.entities.edges.OwnsA;
import com.landabex.bezeq.cloud.entities.post.Post;
import com.landabex.bezeq.cloud.library.commons.platform.Platform;
import com.landabex.bezeq.cloud.library.dataapi.representations.post.PostRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.post.PostResponse;

import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;

public class PostOperations extends BaseDBOprtations {

    public PostOperations(
            ArangoDBDriver driver,
            Platform platform) {

        super(driver, platform);

    }

    /**
     * The vertex is inserted before the edge because the edge needs the key the database assigns
     * to the post. An exception from the edge insert propagates after the post is already stored.
     */
    public PostResponse createPost(
            PostRequest postin) throws ArangoDBException {
        PostResponse postOut = null;
        // Create post
        Post post = new Post(postin.toJsonObj());
        debug("createPost: share = ", post);
        VertexEntity newPostDoc = driver.graphInsertVertex("posts", post);
        String newObjKey = newPostDoc.getKey();
        post.setKey(newObjKey);
        // Response
        postOut = new PostResponse ();
        postOut.copy(post);
        // Create Owner Edge
        OwnsA ownsA = new OwnsA();
        // The edge key is built by generateKey from the owner key and the new post key, the same
        // pattern used for files and storages.
        ownsA.setKey(generateKey(post.getOwnerKey(), post.getKey()));
        ownsA.setFrom("users", post.getOwnerKey());
        ownsA.setTo("posts", post.getKey());
        debug("createPost: ownA = ", ownsA);
        driver.graphInsertEdge("ownsA", ownsA);
        return postOut;
    }

    /**
     * Reads the post directly by key into PostResponse, without a query file.
     */
    public PostResponse getPost(String postKey) throws ArangoDBException {
        debug("getPost: postKey = ", postKey);
        PostResponse postResponse = null;
        postResponse = driver.get("posts", postKey, PostResponse.class);
        return postResponse;
    }

    /**
     * Passes the caller's query text and bind parameters through and maps each row to
     * PostResponse.
     */
    public List<PostResponse> getPosts(ObjectQuery query) throws ArangoDBException {
        List<PostResponse> list = exetureQueryList(query.getQuery(), query.getParams(), PostResponse.class);
        return list;
    }

    /**
     * Partial update of the posts document with the caller's fields; the response comes from the
     * new document returned by the driver.
     */
    public PostResponse updatePost(ObjectUpdate update) throws ArangoDBException {
        Map<String, Object> params = Maps.newHashMap();
        params.put("postKey", update.getKey());
        PostResponse postOut = null;
        DocumentUpdateEntity<Map<String, Object>> documentUpdateEntity = driver.update("posts", update.getKey(), update.getParams());
        JsonObject jsonObject = new JsonObject(documentUpdateEntity.getNew());
        debug("updatePost: jsonObject = ", jsonObject);
        postOut = new PostResponse(jsonObject);
        return postOut;
    }

    /**
     * Returns the old-document value from the delete result as the response.
     */
    public PostResponse deletePost(String postKey) throws ArangoDBException {
        debug("deletePost: postKey = ", postKey);
        PostResponse postResponse = null;
        DocumentDeleteEntity<PostResponse> documentDeleteEntity = driver.delete("posts", postKey, PostResponse.class);
        postResponse = documentDeleteEntity.getOld();
        return postResponse;
    }

}
