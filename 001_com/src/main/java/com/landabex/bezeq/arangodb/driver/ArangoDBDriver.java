package com.landabex.bezeq.arangodb.driver;

import com.arangodb.ArangoCollection;
import com.arangodb.ArangoCursor;
import com.arangodb.ArangoDB;
import com.arangodb.ArangoDBException;
import com.arangodb.ArangoGraph;
import com.arangodb.Protocol;
import com.arangodb.entity.CollectionEntity;
import com.arangodb.entity.DatabaseEntity;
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

/**
 * ArangoDB Java driver wrapper.<br/>
 * Main pooling driver implementation for ArangoDB.<br/>
 * Implemented with interface wrapper.
 * <pre>
 * General framework.
 * Supports resources/folder query loading mechanism.
 * Main Entities :<br/>
 * {@link com.arangodb.entity.DocumentCreateEntity}
 * {@link com.arangodb.entity.DocumentUpdateEntity}
 * {@link com.arangodb.entity.MultiDocumentEntity}
 * {@link com.arangodb.entity.DocumentDeleteEntity}
 * {@link com.arangodb.entity.GraphEntity}
 * {@link com.arangodb.entity.DatabaseEntity}
 * {@link com.arangodb.entity.VertexEntity}
 * {@link com.arangodb.entity.EdgeEntity}
 * {@link com.arangodb.entity.EdgeUpdateEntity}
 * {@link com.arangodb.entity.VertexUpdateEntity}
 * {@link com.arangodb.entity.EdgeDefinition}
 * {@link com.arangodb.entity.CollectionEntity}
 * <p>
 * Main operations supported :<br/>
 * CRUD operations<br/>
 * Execute templates<br/>
 * Graph representation
 * </pre>
 */
public class ArangoDBDriver 
						extends BaseLibrary 
						implements Cloneable {

    /**
     * Unset values stay null, or -1 for the port, and are handed to the builder unchanged by
     * connect, so setters must run before connect.
     */
    private String host              = null;
    private int port              = -1;
    private String dbName            = null;
    private String graphName         = null;        ///< Graph name used for graph operations of this instance.
    private String username          = null;
    private String password          = null;
    private ArangoDB driver            = null; ///< Main ArangoDB driver for connections pooling.
    private String queriesPath       = null; ///< Path of queries.
    private Map<String,String> queries = Maps.newHashMap();
    
    /**
     * Flag that indicates if we run in resources mode or folder (otherwise)
     */
    private boolean   isResources;
    
    /**
     * Both stay null until connect, so every delegating method throws NullPointerException if
     * called first.
     */
    private GraphOperations    graphOperations;
    private DatabaseOperations databaseOperations;

    
    /**
     * 
     * Constructor.
     */
    public ArangoDBDriver() {
    
    }

    /**
     * Connect to the database.
     * 
     * @return ArangoDB database instance which allows database operations 
     */
    public ArangoDB connect() {
    	// Default pool size is 10 connections.
    	return connect(10);
    }
    
    /**
     * Connect to the database.
     * @param poolsize
     * 
     * @return ArangoDB database instance which allows database operations 
     */
    public ArangoDB connect(final int poolsize) {
    	// On a first connect this logs the map before any folder loading, so it is usually empty.
    	debug("this.queries = " + queries);
    	// With no queriesPath the instance runs in resources mode and nothing is read from disk
    	// here; the flag is passed on to DatabaseOperations.
    	isResources = queriesPath == null;
		if (!isResources) {
			// Loading happens on every connect, so setQueriesPath must be called before it; a
			// repeat connect overwrites entries with the same file name and keeps the rest.
			loadQueries();
		}

		if (driver != null) {
			driver.shutdown();
		}
		// The protocol is fixed to HTTP with JSON regardless of caller settings.
		driver = new ArangoDB.Builder().host(host, port)
				.user(username).password(password)
				.maxConnections(poolsize)
				.useProtocol(Protocol.HTTP_JSON).build(); // mention JSON
														  // protocol explicit
		graphOperations    = new GraphOperations(driver, dbName, graphName);
		// Receives the same queries map instance this class fills in loadQueries.
		databaseOperations = new DatabaseOperations(driver, dbName, queries, isResources);
		return driver;

    }
    
    /**
     * 
     * @param poolsize
     * @param serializer
     * @return ArangoDB
     */
    public ArangoDB connect(final int poolsize, final VPackModule ... serializer) {
    	// Same steps as connect(int), plus registering the given serializer modules on the
    	// builder.
    	debug("this.queries = " + queries);
    	isResources = queriesPath == null;
    	if(!isResources) {
    		loadQueries();
    	}
    	
    	if (driver != null) {
    		driver.shutdown();
    	}
    	driver = new ArangoDB.Builder()
    					.host(host, port)
    					.user(username)
    					.password(password)
    					.maxConnections(poolsize)
    					.registerModules(serializer)
    					.useProtocol(Protocol.HTTP_JSON) //mention JSON protocol explicit
    					.build();
    	
    	graphOperations    = new GraphOperations(driver, dbName, graphName);
        databaseOperations = new DatabaseOperations(driver, dbName, queries, isResources);
    	return driver;
    }
    
    
    /**
     * Disconnect from the database.
     */
    public void disconnect() {
    	// Throws NullPointerException if connect was never called.
    	driver.shutdown();
    }
    
    public IndexEntity ensureHashIndexes(String collectionName, List<String> indexes, HashIndexOptions options){
    	return databaseOperations.ensureHashIndexes(collectionName, indexes, options);
    }
    
   
    public IndexEntity ensureSkipListIndexes(String collectionName, List<String> indexes,SkiplistIndexOptions options){
    	return databaseOperations.ensureSkipListIndexes(collectionName, indexes, options);
    }
    
   
    public IndexEntity ensureFullTextIndexes(String collectionName, List<String> indexes,FulltextIndexOptions options){
    	return databaseOperations.ensureFullTextIndexes(collectionName, indexes, options);
    }
   
    public IndexEntity ensureGeoIndexes(String collectionName, List<String> indexes,GeoIndexOptions options){
    	return databaseOperations.ensureGeoIndexes(collectionName, indexes, options);
    }
    
   
    public IndexEntity ensurePersistentIndexes(String collectionName, List<String> indexes,PersistentIndexOptions options){
    	return databaseOperations.ensurePersistentIndexes(collectionName,indexes, options);
    }
    


    /**
     * 
     * @param graphName
     *            Name of the graph to create
     * @param edgeDefinitions
     *            collection of relation definitions for the edge collection
     * @param options
     *            Additional options
     * @return graph description
     * @throws ArangoDBException
     */
    public GraphEntity createGraph(final String graphName, final Collection<EdgeDefinition> edgeDefinitions, final GraphCreateOptions options)
			throws ArangoDBException
    {
    	// The graphName argument is used for this call; the graph name given at connect is what
    	// GraphOperations was built with.
    	return graphOperations.createGraph(graphName, edgeDefinitions, options);
    }

    /**
     * 
     * @param graphName
     * @throws ArangoDBException
     */
    public void deleteGraph(final String graphName)
			throws ArangoDBException
    {
    	graphOperations.deleteGraph(graphName);
    }
    
    /**
     * 
     * @param graphName 
     * @return ArangoGraph
     * @throws ArangoDBException
     */
    public ArangoGraph getGraph(final String graphName)
			throws ArangoDBException {
    	return graphOperations.getGraph(graphName);
    }

    /*GRAPH STUFF*/
    /**
     * 
     * @param collection
     * @param object
     * @return VertexEntity
     * @throws ArangoDBException
     */
    public <T> VertexEntity graphInsertVertex(final String collection, final T object) throws ArangoDBException {
    	return graphOperations.graphInsertVertex(collection, object);
    }

    /**
     * 
     * @param collection
     * @param object
     * @return EdgeEntity 
     * @throws ArangoDBException
     */
    public <T> EdgeEntity graphInsertEdge(final String collection, final T object) throws ArangoDBException {
        return graphOperations.graphInsertEdge(collection, object);
    }


    /**
     * 
     * @param collection
     * @param key
     * @param clz
     * @param <T>
     * @return T
     * @throws ArangoDBException
     */
    public <T> T graphGetVertex(final String collection, final String key,final Class<T> clz) throws ArangoDBException {
    	return graphOperations.graphGetVertex(collection, key, clz);
    }

    /**
     * 
     * @param collection
     * @param key
     * @param clz
     * @param <T>
     * @return T
     * @throws ArangoDBException
     */
    public <T> T graphGetEdge(final String collection, final String key,final Class<T> clz) throws ArangoDBException {
    	return graphOperations.graphGetEdge(collection, key, clz);
    }


    /**
     * 
     * @param collection
     * @param key
     * @param object
     * @return VertexUpdateEntity
     * @throws ArangoDBException
     */
    public <T> VertexUpdateEntity graphUpdateVertex(final String collection, final String key, final T object)
			throws ArangoDBException {
    	return graphOperations.graphUpdateVertex(collection, key, object);
    }

    /**
     * 
     * @param collection
     * @param key
     * @param object
     * @return EdgeUpdateEntity
     * @throws ArangoDBException
     */
    public <T> EdgeUpdateEntity graphUpdateEdge(final String collection, final String key, final T object)
			throws ArangoDBException {
    	return graphOperations.graphUpdateEdge(collection, key, object);
    }

    /**
     * 
     * @param collection
     * @param key
     * @throws ArangoDBException
     */
    public void graphDeleteVertex(final String collection, final String key) throws ArangoDBException {
    	graphOperations.graphDeleteVertex(collection, key);
    }
    
    /**
     * 
     * @param collection
     * @param key
     * @throws ArangoDBException
     */
    public void graphDeleteEdge(final String collection, final String key) throws ArangoDBException {
    	graphOperations.graphDeleteEdge(collection, key);
    }

    /**
     * 
     * @return DatabaseEntity
     * @throws ArangoDBException
     */
    public DatabaseEntity getDBInfo() throws ArangoDBException{
    	return databaseOperations.getDBInfo();
    }

    /**
     * 
     * @param dbName
     * @return Boolean
     * @throws ArangoDBException
     */
    public Boolean createDatabase(String dbName) throws ArangoDBException{
    	// Creates the database named by the argument, which may differ from the dbName this
    	// instance connected with.
    	return databaseOperations.createDatabase(dbName);
    }
    
    /**
     * Drop the underlying database.
     * 
     * @return Whether the deletion of database submitted
     * @throws ArangoDBException
     */
    public Boolean deleteDatabase() throws ArangoDBException{
    	// Takes no name: it drops the database whose name was set before connect.
    	return databaseOperations.deleteDatabase();
    }
    
    public CollectionEntity createCollection(String collectionName) throws ArangoDBException{
    	return databaseOperations.createCollection(collectionName);
    }

    public CollectionEntity trancateCollection(String collectionName) throws ArangoDBException{
    	return databaseOperations.trancateCollection(collectionName);
    }

    public ArangoCollection collection(String collectionName) throws ArangoDBException{
    	return databaseOperations.collection(collectionName);
    }

    /**
     * 
     * @param collection
     * @param key
     * @param clz 
     * @param <T>
     * @return DocumentDeleteEntity
     * @throws ArangoDBException
     */
    public <T> DocumentDeleteEntity<T> delete(final String collection, final String key,final Class<T> clz) throws ArangoDBException{
    	return databaseOperations.delete(collection, key, clz);
    }
    
    /**
     * 
     * @param collection
     * @param keys
     * @param clz
     * @param <T> 
     * @return MultiDocumentEntity<DocumentDeleteEntity<T>>
     * @throws ArangoDBException
     */
    public <T> MultiDocumentEntity<DocumentDeleteEntity<T>> deleteMulti(final String collection, final List<String> keys,final Class<T> clz) throws ArangoDBException{
    	return databaseOperations.deleteMulti(collection, keys, clz);
    }
    
    /**
     * 
     * @param collection
     * @param object
     * @return MultiDocumentEntity<DocumentCreateEntity<T>>
     * @throws ArangoDBException
     */
    public <T> MultiDocumentEntity<DocumentCreateEntity<T>> insertMulti(final String collection, final Collection<T> object) throws ArangoDBException{
    	return databaseOperations.insertMulti(collection, object);
    }
    
    /**
     * 
     * @param collection
     * @param object
     * @return DocumentCreateEntity
     * @throws ArangoDBException
     */
    public <T> DocumentCreateEntity<T> insert(final String collection, final T object) throws ArangoDBException{
    	return databaseOperations.insert(collection, object);
    }

    /**
     * 
     * @param collection
     * @param key
     * @param object
     * @return DocumentUpdateEntity<T>
     * @throws ArangoDBException
     */
    public <T> DocumentUpdateEntity<T> update(final String collection, final String key, final T object) throws ArangoDBException{
    	return databaseOperations.update(collection, key, object);
    }
    
    /**
     * 
     * @param collection
     * @param list
     * @return MultiDocumentEntity<DocumentUpdateEntity<T>>
     * @throws ArangoDBException
     */
    public <T> MultiDocumentEntity<DocumentUpdateEntity<T>> updateMulti(final String collection, final List<T> list) throws ArangoDBException{
    	return databaseOperations.updateMulti(collection, list);
    }

    /**
     * 
     * @param collection
     * @param key
     * @param clz
     * @param <T>
     * @return T
     * @throws ArangoDBException
     */
    public <T> T get(final String collection, final String key,final Class<T> clz) throws ArangoDBException{
    	return databaseOperations.get(collection, key, clz);
    }

    /**
     * Description: Executes a query template and returns a cursor over the results.
     * @param templateName
     * @param params
     * @param clz
     * @param <T>
     */
    public <T> ArangoCursor<T> execute(final String templateName, final Map<String,Object> params,final Class<T> clz) throws ArangoDBException{
      // templateName selects a query from the loaded map when queries come from a folder; in
      // resources mode DatabaseOperations resolves it.
      return databaseOperations.execute(templateName, params, clz);
    }

    /**
     * Description: Method executes 'execute' method, but don't return result.
     * @param templateName  Template name
     * @param params        Map of parameters and values to be input to the template.
     * @param clz	 Results type class
     * @param <T>  Generic type that should be used
     * @throws ArangoDBException
     */
    public <T> void executeNoReturn(final String templateName, final Map<String,Object> params,final Class<T> clz) throws ArangoDBException{
    	databaseOperations.executeNoReturn(templateName, params, clz);
    }

    /**
     * Description: Executes a full AQL query string (and not template mechanism that we have)
     * @param query 	AQL query
     * @param params Query parameters
     * @param clz  Results class type
     * @param <T> Generic type that should be used
     * @throws ArangoDBException
     */
    public <T> ArangoCursor<T> executeQuery(final String query, final Map<String,Object> params,final Class<T> clz) throws ArangoDBException{
    	// The query text is used directly, so no template needs to be loaded.
    	return databaseOperations.executeQuery(query, params, clz);
    }
    
    /**
     * Description:	Prepares and adds content of every query to the queries map.
     * @param f 
     */
    private void addQuery(final File f) {
    	// Directories are yielded by the traversal as well and are skipped here.
    	if (!f.isDirectory()) {
    		final String queryPath = f.getPath();
    		debug("queryPath = " + queryPath);
    		// Only the bare file name is the key, so files with the same name in different
    		// subfolders collide and the one met later in pre-order wins.
    		final String queryName = f.getName();
    		debug("queryName = " + queryName);
    		try {
    			// Files are always read as UTF-8.
    			String content = Files.toString(new File(queryPath),
    					Charsets.UTF_8);
    			// A file that cannot be read is logged and left out of the map, so a later
    			// execute by that name will not find it.
    			queries.put(queryName, content);
    		} catch (IOException e) {
    			exception("addQuery::IOException:", e);
    		}
    	}
    }

    /**
     * Description: Load queries from files holding in queriesPath
     */
    private void loadQueries() {
    	debug("loadQueries: Run from provided folder.");
    	// Traverse a file tree and add every file in it
    	File path = new File(queriesPath);
    	// Pre-order traversal yields the root itself first, so a queriesPath pointing at one file
    	// loads just that file; a path that does not exist adds nothing, because its read fails
    	// and is logged.
    	for (File f : Files.fileTreeTraverser().preOrderTraversal(path)) {
    		addQuery(f);
    	}
    }
    
    // #############################################     Setters     ####################################################

    /**
     * 
     * @param host
     *         Host value
     */
    public void setHost(final String host) {
    	this.host = host;
    }

    /**
     * 
     * @param port  Port value
     */
    public void setPort(final int port) {
    	// Until set, the port is -1 and is passed to the builder as such.
    	this.port = port;
    }

    /**
     * 
     * @param dbName  Database name
     */
    public void setDbName(final String dbName) {
    	this.dbName = dbName;
    }
        
    /**
     * 
     * @param graphName Set the graph name
     */
    public void setGraphName(final String graphName) {

    	this.graphName = graphName;
    }
    	

    /**
     * 
     * @param username
     *         User name
     */
    public void setUsername(final String username) {
    	this.username = username;
    }
    
    /**
     * 
     * @param password  Set password.
     */
    public void setPassword(final String password) {
    	this.password = password;
    }
    
    /**
     * 
     * @param queriesPath Queries file path.
     */
    public void setQueriesPath(final String queriesPath) {
    	// Leaving this null switches connect into resources mode instead of folder loading.
    	this.queriesPath = queriesPath;
    }
}
