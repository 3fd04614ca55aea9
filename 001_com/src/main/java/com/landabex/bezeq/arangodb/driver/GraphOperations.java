package com.landabex.bezeq.arangodb.driver;

import com.arangodb.ArangoDB;
import com.arangodb.ArangoDBException;
import com.arangodb.ArangoGraph;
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

/**
 * Class used for the graph operation on the collection
 *
 */
public class GraphOperations {

    private ArangoDB driver = null;

    private String dbName = null;

    /**
     * Used by all vertex and edge methods. deleteGraph and getGraph take their own name and leave
     * this field unchanged.
     */
    private String graphName = null;

    /**
     * Constructor
     *
     * @param driver
     * @param dbName
     * @param graphName
     */
    public GraphOperations(ArangoDB driver, String dbName, String graphName) {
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
     * @return GraphEntity
     * @throws ArangoDBException
     */
    public GraphEntity createGraph(String graphName, Collection<EdgeDefinition> edgeDefinitions,
                                   GraphCreateOptions options) throws ArangoDBException {
        // The field is set before the server call. If creation throws, later vertex and edge calls
        // still target the new name.
        this.graphName = graphName;
        return driver.db(dbName).createGraph(graphName, edgeDefinitions, options);
    }

    /**
     * Removes an existing graph
     *
     * @param graphName
     * @throws ArangoDBException
     */
    public void deleteGraph(String graphName) throws ArangoDBException {
        // graphName is not cleared, so later vertex and edge calls still address the dropped
        // graph.
        driver.db(dbName).graph(graphName).drop();
    }

    /**
     * Fetches the graph object
     *
     * @param graphName
     * @return ArangoGraph
     * @throws ArangoDBException
     */
    public ArangoGraph getGraph(String graphName) throws ArangoDBException {
        return driver.db(dbName).graph(graphName);
    }

    /**
     * Inserts a new vertex into the given vertex collection of the graph.
     *
     * @param <T>
     * @param collection
     * @param object
     * @return VertexEntity
     * @throws ArangoDBException
     */
    public <T> VertexEntity graphInsertVertex(String collection, T object) throws ArangoDBException {
        VertexCreateOptions options = new VertexCreateOptions();
        // waitForSync makes the call return only after the server has synced the write.
        options.waitForSync(true);
        return driver.db(dbName).graph(graphName).vertexCollection(collection).insertVertex(object, options);
    }

    /**
     * Inserts a new edge into the given edge collection of the graph.
     *
     * @param <T>
     * @param collection
     * @param object
     * @return EdgeEntity
     * @throws ArangoDBException
     */
    public <T> EdgeEntity graphInsertEdge(String collection, T object) throws ArangoDBException {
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
     * @return T
     * @throws ArangoDBException
     */
    public <T> T graphGetVertex(String collection, String key, Class<T> clz) throws ArangoDBException {
        // Default read options: no revision or If-Match checks.
        DocumentReadOptions options = new DocumentReadOptions();
        return driver.db(dbName).graph(graphName).vertexCollection(collection).getVertex(key, clz, options);
    }

    /**
     * Get an edge object.
     *
     * @param <T>
     * @param collection
     * @param key
     * @param clz
     * @return T
     * @throws ArangoDBException
     */
    public <T> T graphGetEdge(String collection, String key, Class<T> clz) throws ArangoDBException {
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
     * @return VertexUpdateEntity
     * @throws ArangoDBException
     */
    public <T> VertexUpdateEntity graphUpdateVertex(String collection, String key, T object) throws ArangoDBException {
        VertexUpdateOptions options = new VertexUpdateOptions();
        // keepNull stores null attributes as null instead of removing them from the vertex.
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
     * @return EdgeUpdateEntity
     * @throws ArangoDBException
     */
    public <T> EdgeUpdateEntity graphUpdateEdge(String collection, String key, T object) throws ArangoDBException {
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
     * @throws ArangoDBException
     */
    public void graphDeleteVertex(String collection, String key) throws ArangoDBException {
        VertexDeleteOptions options = new VertexDeleteOptions();
        options.waitForSync(true);
        // Deleting through the graph API also lets the server remove edges attached to this
        // vertex. The server's reply is discarded.
        driver.db(dbName).graph(graphName).vertexCollection(collection).deleteVertex(key, options);
    }

    /**
     * Removes an edge from the collection.
     *
     * @param collection
     * @param key
     * @throws ArangoDBException
     */
    public void graphDeleteEdge(String collection, String key) throws ArangoDBException {
        EdgeDeleteOptions options = new EdgeDeleteOptions();
        options.waitForSync(true);
        // Goes through the named graph, so the key must belong to an edge collection of graphName.
        driver.db(dbName).graph(graphName).edgeCollection(collection).deleteEdge(key, options);
    }
}
