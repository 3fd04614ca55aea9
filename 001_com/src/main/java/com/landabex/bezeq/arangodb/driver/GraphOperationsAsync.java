package com.landabex.bezeq.arangodb.driver;

import com.arangodb.ArangoDBAsync;
import com.arangodb.ArangoGraphAsync;
import com.arangodb.entity.EdgeDefinition;
import com.arangodb.entity.EdgeEntity;
import com.arangodb.entity.EdgeUpdateEntity;
import com.arangodb.entity.GraphEntity;
import com.arangodb.entity.VertexEntity;
import com.arangodb.entity.VertexUpdateEntity;
import com.arangodb.model.DocumentReadOptions;
import com.arangodb.model.EdgeCreateOptions;
import com.arangodb.model.EdgeDeleteOptions;
import com.arangodb.model.EdgeUpdateOptions;
import com.arangodb.model.GraphCreateOptions;
import com.arangodb.model.VertexCreateOptions;
import com.arangodb.model.VertexDeleteOptions;
import com.arangodb.model.VertexUpdateOptions;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

/**
 * Class used for the graph operation on the collection
 *
 */
public class GraphOperationsAsync {

    /**
     * Holds one ArangoDBAsync handle. Each call reads the current dbName and graphName, so the
     * setters affect every later call.
     */
    private ArangoDBAsync driver = null;

    private String dbName = null;

    /**
     * Used by all vertex and edge methods. deleteGraph and getGraph take an explicit name and do
     * not change this field.
     */
    private String graphName = null;

    /**
     * Constructor
     *
     * @param driver
     * @param dbName
     * @param graphName
     */
    public GraphOperationsAsync(ArangoDBAsync driver, String dbName, String graphName) {
        this.driver = driver;
        this.dbName = dbName;
        this.graphName = graphName;
    }

    /**
     * @param dbName
     */
    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    /**
     * @param graphName
     */
    public void setGraphName(String graphName) {
        this.graphName = graphName;
    }

    /**
     * Creates a new graph with the given name and edge definitions.
     *
     * @param graphName
     * @param edgeDefinitions
     * @param options
     * @return CompletableFuture
     */
    public CompletableFuture<GraphEntity> createGraph(String graphName, Collection<EdgeDefinition> edgeDefinitions,
                                                      GraphCreateOptions options) {
        // The name is switched before the create future completes. If creation fails, later calls
        // still target this name.
        this.graphName = graphName;
        return driver.db(dbName).createGraph(graphName, edgeDefinitions, options);
    }

    /**
     * Removes an existing graph
     *
     * @param graphName
     */
    public CompletableFuture<Void> deleteGraph(String graphName) {
        // graphName is not cleared, so later vertex and edge calls still address the dropped
        // graph.
        return driver.db(dbName).graph(graphName).drop();
    }

    /**
     * Fetches the graph object
     *
     * @param graphName
     * @return ArangoGraphAsync
     */
    public ArangoGraphAsync getGraph(String graphName) {
        // This returns a handle only; no request is sent and the graph may not exist.
        return driver.db(dbName).graph(graphName);
    }

    /**
     * Inserts a new vertex into the given vertex collection of the graph.
     *
     * @param <T>
     * @param collection
     * @param object
     * @return CompletableFuture
     */
    public <T> CompletableFuture<VertexEntity> graphInsertVertex(String collection, T object) {
        VertexCreateOptions options = new VertexCreateOptions();
        // waitForSync delays completion of the future until the server has synced the write.
        options.waitForSync(true);
        return driver.db(dbName).graph(graphName).vertexCollection(collection).insertVertex(object, options);
    }

    /**
     * Inserts a new edge into the given edge collection of the graph.
     *
     * @param <T>
     * @param collection
     * @param object
     * @return CompletableFuture
     */
    public <T> CompletableFuture<EdgeEntity> graphInsertEdge(String collection, T object) {
        EdgeCreateOptions options = new EdgeCreateOptions();
        options.waitForSync(true);
        return driver.db(dbName).graph(graphName).edgeCollection(collection).insertEdge(object, options);
    }

    /**
     * Returns an instance of class T
     *
     * @param <T>
     * @param collection
     * @param key
     * @param clz
     * @return CompletableFuture
     */
    public <T> CompletableFuture<T> graphGetVertex(String collection, String key, Class<T> clz) {
        DocumentReadOptions options = new DocumentReadOptions();
        // Default read options: no revision checks.
        return driver.db(dbName).graph(graphName).vertexCollection(collection).getVertex(key, clz, options);
    }

    /**
     * Get an edge object.
     *
     * @param <T>
     * @param collection
     * @param key
     * @param clz
     * @return CompletableFuture
     */
    public <T> CompletableFuture<T> graphGetEdge(String collection, String key, Class<T> clz) {
        DocumentReadOptions options = new DocumentReadOptions();
        return driver.db(dbName).graph(graphName).edgeCollection(collection).getEdge(key, clz, options);
    }

    /**
     * Updates a vertex in a collection, keeping null attributes.
     *
     * @param <T>
     * @param collection
     * @param key
     * @param object     The document attributes used to overwrite the
     *                   document attributes in the database
     * @return CompletableFuture
     */
    public <T> CompletableFuture<VertexUpdateEntity> graphUpdateVertex(String collection, String key, T object) {
        VertexUpdateOptions options = new VertexUpdateOptions();
        // keepNull stores null attributes as null instead of removing them.
        options.keepNull(true);
        options.waitForSync(true);
        return driver.db(dbName).graph(graphName).vertexCollection(collection).updateVertex(key, object, options);
    }

    /**
     * Updates an edge in a collection.
     *
     * @param <T>
     * @param collection
     * @param key
     * @param object     The document attributes used to overwrite the
     *                   document attributes in the database
     * @return CompletableFuture
     */
    public <T> CompletableFuture<EdgeUpdateEntity> graphUpdateEdge(String collection, String key, T object) {
        EdgeUpdateOptions options = new EdgeUpdateOptions();
        // keepNull is left at its default here, unlike graphUpdateVertex.
        options.waitForSync(true);
        return driver.db(dbName).graph(graphName).edgeCollection(collection).updateEdge(key, object, options);
    }

    /**
     * Deletes the vertex with the given key from the graph.
     *
     * @param collection
     * @param key
     */
    public CompletableFuture<Void> graphDeleteVertex(String collection, String key) {
        VertexDeleteOptions options = new VertexDeleteOptions();
        options.waitForSync(true);
        // The server also removes edges attached to this vertex within the graph. The future
        // completes empty.
        return driver.db(dbName).graph(graphName).vertexCollection(collection).deleteVertex(key, options);
    }

    /**
     * Removes an edge from the collection.
     *
     * @param collection
     * @param key
     */
    public <T> CompletableFuture<Void> graphDeleteEdge(String collection, String key) {
        EdgeDeleteOptions options = new EdgeDeleteOptions();
        options.waitForSync(true);
        // Goes through the named graph, so the key must belong to an edge collection of graphName.
        return driver.db(dbName).graph(graphName).edgeCollection(collection).deleteEdge(key, options);
    }
}
