/*
 * Wraps an asynchronous ArangoDB client behind one facade. The setters store connection settings,
 * and connect builds the client and two helper objects from them. Every data, index and graph call
 * is forwarded to one of those helpers, and its future or handle is returned unchanged. The
 * setters must run before connect, and connect must run before any forwarded call, because the
 * helpers are created there. When a queries folder is set, connect first reads each file under it
 * into a name-to-text map, then hands that map to the database helper with a flag saying whether
 * templates come from that map or from the classpath.
 */
package com.landabex.bezeq.arangodb.driver;

import com.arangodb.ArangoCollectionAsync;
import com.arangodb.ArangoCursorAsync;
import com.arangodb.ArangoDBAsync;
import com.arangodb.ArangoGraphAsync;
import com.arangodb.entity.CollectionEntity;
import com.arangodb.entity.DocumentCreateEntity;
import com.arangodb.entity.DocumentDeleteEntity;
import com.arangodb.entity.DocumentUpdateEntity;
import com.arangodb.entity.EdgeDefinition;
import com.arangodb.entity.EdgeEntity;
import com.arangodb.entity.EdgeUpdateEntity;
import com.arangodb.entity.GraphEntity;
import com.arangodb.entity.IndexEntity;
import com.arangodb.entity.MultiDocumentEntity;
import com.arangodb.entity.VertexEntity;
import com.arangodb.entity.VertexUpdateEntity;
import com.arangodb.model.FulltextIndexOptions;
import com.arangodb.model.GeoIndexOptions;
import com.arangodb.model.GraphCreateOptions;
import com.arangodb.model.HashIndexOptions;
import com.arangodb.model.PersistentIndexOptions;
import com.arangodb.model.SkiplistIndexOptions;
import com.arangodb.velocypack.VPackModule;
import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.landabex.bezeq.cloud.base.BaseLibrary;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class ArangoDBDriverAsync extends BaseLibrary implements Cloneable {
    private String host = null;
    /**
     * Stays -1 until setPort is called; connect passes it to the builder as it is.
     */
    private int port = -1;
    private String dbName = null;
    private String graphName = null;
    private String username = null;
    private String password = null;
    private ArangoDBAsync driver = null;
    /**
     * Null means no folder is read; connect derives isResources from whether this is null.
     */
    private String queriesPath = null;
    /**
     * Filled by loadQueries and keyed by bare file name. The same map instance is handed to the
     * database helper on every connect and is never cleared, so a second connect keeps entries
     * from the first load unless a file with the same name replaces them.
     */
    private Map<String, String> queries = Maps.newHashMap();
    /**
     * Recomputed on every connect, so a queries path set after connecting takes effect only at the
     * next connect.
     */
    private boolean isResources;

    /**
     * Both helpers stay null until connect runs, so any forwarded call made earlier throws
     * NullPointerException.
     */
    private GraphOperationsAsync graphOperations;

    private DatabaseOperationsAsync databaseOperations;

    public ArangoDBDriverAsync() {
        super();
    }

    public ArangoDBAsync connect() {
        // Uses a default pool of 10 connections, so connect() behaves like connect(10).
        return connect(10);
    }

    public ArangoDBAsync connect(int poolsize) {
        debug("this.queries = " + queries);
        // Queries are loaded before the helpers are built, so the database helper receives an
        // already filled map.
        isResources = queriesPath == null;
        if (!isResources) {
            loadQueries();
        }

        // Reconnecting shuts the previous client down first, so anyone still holding the old
        // ArangoDBAsync or the old helpers loses those connections.
        if (driver != null) {
            driver.shutdown();
        }
        driver = new ArangoDBAsync.Builder()
                .host(host, port)
                .user(username)
                .password(password)
                .maxConnections(poolsize)
                .build();

        // New helpers capture the new client and the current dbName and graphName. Changing those
        // fields later has no effect on them until the next connect.
        graphOperations = new GraphOperationsAsync(driver, dbName, graphName);
        databaseOperations = new DatabaseOperationsAsync(driver, dbName, queries, isResources);

        return driver;
    }

    /**
     * Follows the same sequence as connect(int), and also registers the given velocypack modules
     * with the builder so their types are serialized through them.
     */
    public ArangoDBAsync connect(int poolsize, VPackModule... serializer) {
        debug("this.queries = " + queries);
        isResources = queriesPath == null;
        if (!isResources) {
            loadQueries();
        }

        if (driver != null) {
            driver.shutdown();
        }
        driver = new ArangoDBAsync.Builder()
                .host(host, port)
                .user(username)
                .password(password)
                .maxConnections(poolsize)
                .registerModules(serializer)
                .build();

        graphOperations = new GraphOperationsAsync(driver, dbName, graphName);
        databaseOperations = new DatabaseOperationsAsync(driver, dbName, queries, isResources);

        return driver;
    }

    /**
     * Only shuts the client down, and the helpers keep their reference to it. Called before any
     * connect, this throws NullPointerException because driver is still null.
     */
    public void disconnect() {
        driver.shutdown();
    }

    /**
     * This and the index, graph and document methods below pass their arguments straight to a
     * helper; results and failures reach the caller only through what the helper returns.
     */
    public CompletableFuture<IndexEntity> ensureHashIndexes(String collectionName, List<String> indexes, HashIndexOptions options) {

        return databaseOperations.ensureHashIndexes(collectionName, indexes, options);
    }

    public CompletableFuture<IndexEntity> ensureSkipListIndexes(String collectionName, List<String> indexes, SkiplistIndexOptions options) {

        return databaseOperations.ensureSkipListIndexes(collectionName, indexes, options);
    }

    public CompletableFuture<IndexEntity> ensureFullTextIndexes(String collectionName, List<String> indexes, FulltextIndexOptions options) {

        return databaseOperations.ensureFullTextIndexes(collectionName, indexes, options);
    }

    public CompletableFuture<IndexEntity> ensureGeoIndexes(String collectionName, List<String> indexes, GeoIndexOptions options) {

        return databaseOperations.ensureGeoIndexes(collectionName, indexes, options);
    }

    public CompletableFuture<IndexEntity> ensurePersistentIndexes(String collectionName, List<String> indexes, PersistentIndexOptions options) {

        return databaseOperations.ensurePersistentIndexes(collectionName, indexes, options);
    }

    public CompletableFuture<GraphEntity> createGraph(String graphName, Collection<EdgeDefinition> edgeDefinitions, GraphCreateOptions options) {

        return graphOperations.createGraph(graphName, edgeDefinitions, options);
    }

    public CompletableFuture<Void> deleteGraph(String graphName) {

        return graphOperations.deleteGraph(graphName);
    }

    public ArangoGraphAsync getGraph(String graphName) {

        return graphOperations.getGraph(graphName);
    }

    public CompletableFuture<Void> graphDeleteVertex(String collection, String key) {

        return graphOperations.graphDeleteVertex(collection, key);
    }

    public <T> CompletableFuture<Void> graphDeleteEdge(String collection, String key) {

        return graphOperations.graphDeleteEdge(collection, key);
    }

    public <T> CompletableFuture<VertexEntity> graphInsertVertex(String collection, T object) {

        return graphOperations.graphInsertVertex(collection, object);
    }

    public <T> CompletableFuture<EdgeEntity> graphInsertEdge(String collection, T object) {

        return graphOperations.graphInsertEdge(collection, object);
    }

    public <T> CompletableFuture<VertexUpdateEntity> graphUpdateVertex(String collection, String key, T object) {

        return graphOperations.graphUpdateVertex(collection, key, object);
    }

    public <T> CompletableFuture<EdgeUpdateEntity> graphUpdateEdge(String collection, String key, T object) {

        return graphOperations.graphUpdateEdge(collection, key, object);
    }

    public <T> CompletableFuture<T> graphGetVertex(String collection, String key, Class<T> clz) {

        return graphOperations.graphGetVertex(collection, key, clz);
    }

    public <T> CompletableFuture<T> graphGetEdge(String collection, String key, Class<T> clz) {

        return graphOperations.graphGetEdge(collection, key, clz);
    }

    public CompletableFuture<Boolean> createDatabase(String dbName) {

        return databaseOperations.createDatabase(dbName);
    }

    /**
     * Takes no name, so which database is dropped is decided by the database helper.
     */
    public CompletableFuture<Boolean> deleteDatabase() {

        return databaseOperations.deleteDatabase();
    }

    public CompletableFuture<CollectionEntity> createCollection(String collectionName) {

        return databaseOperations.createCollection(collectionName);
    }

    public CompletableFuture<CollectionEntity> trancateCollection(String collectionName) {

        return databaseOperations.trancateCollection(collectionName);
    }

    public ArangoCollectionAsync collection(String collectionName) {

        return databaseOperations.collection(collectionName);
    }

    public <T> CompletableFuture<DocumentCreateEntity<T>> insert(String collection, T object) {

        return databaseOperations.insert(collection, object);
    }

    public <T> CompletableFuture<T> get(String collection, String key, Class<T> clz) {

        return databaseOperations.get(collection, key, clz);
    }

    public <T> CompletableFuture<DocumentUpdateEntity<T>> update(String collection, String key, T object) {

        return databaseOperations.update(collection, key, object);
    }

    public <T> CompletableFuture<DocumentDeleteEntity<T>> delete(String collection, String key, Class<T> clz) {

        return databaseOperations.delete(collection, key, clz);
    }

    public <T> CompletableFuture<MultiDocumentEntity<DocumentCreateEntity<T>>> insertMulti(String collection, Collection<T> object) {

        return databaseOperations.insertMulti(collection, object);
    }

    public <T> CompletableFuture<MultiDocumentEntity<DocumentUpdateEntity<T>>> updateMulti(String collection, List<T> object) {

        return databaseOperations.updateMulti(collection, object);
    }

    public <T> CompletableFuture<MultiDocumentEntity<DocumentDeleteEntity<T>>> deleteMulti(String collection, List<String> keys, Class<T> clz) {

        return databaseOperations.deleteMulti(collection, keys, clz);
    }

    public <T> CompletableFuture<ArangoCursorAsync<T>> execute(String templateName, Map<String, Object> params, Class<T> clz) {

        return databaseOperations.execute(templateName, params, clz);
    }

    /**
     * Returns nothing, so the caller gets no result or future to wait on.
     */
    public <T> void executeNoReturn(String templateName, Map<String, Object> params, Class<T> clz) {

        databaseOperations.executeNoReturn(templateName, params, clz);
    }

    /**
     * Here query is the query text itself, whereas execute takes a template name.
     */
    public <T> CompletableFuture<ArangoCursorAsync<T>> executeQuery(String query, Map<String, Object> params, Class<T> clz) {

        return databaseOperations.executeQuery(query, params, clz);
    }

    /**
     * Directories are skipped. Two files with the same name in different subfolders collide, and
     * the one visited later in pre-order replaces the earlier. A file that fails to read is logged
     * and adds no entry, so looking up its template later yields null.
     */
    private void addQuery(File f) {
        if (!f.isDirectory()) {

            String queryPath = f.getPath();
            debug("queryPath = " + queryPath);
            // Only the bare name becomes the key; for example, both a/find.aql and b/find.aql are
            // stored under find.aql.
            String queryName = f.getName();
            debug("queryName = " + queryName);
            try {
                // Reads the file as UTF-8 and keeps its line breaks exactly as stored.
                String content = Files.toString(new File(queryPath), Charsets.UTF_8);
                queries.put(queryName, content);
            } catch (IOException e) {
                exception("addQuery::IOException:", e);
            }
        }
    }

    /**
     * Pre-order traversal yields the root itself first. A queriesPath that names a single file
     * therefore loads just that file. A path that does not exist loads nothing, because its read
     * fails and is logged.
     */
    private void loadQueries() {
        debug("loadQueries: Run from provided folder.");
        File path = new File(queriesPath);
        // The traversal descends into every subfolder, so each nested file becomes a template as
        // well.
        for (File f : Files.fileTreeTraverser().preOrderTraversal(path)) {
            addQuery(f);
        }
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setGraphName(String graphName) {
        this.graphName = graphName;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setQueriesPath(String queriesPath) {
        this.queriesPath = queriesPath;
    }
}
