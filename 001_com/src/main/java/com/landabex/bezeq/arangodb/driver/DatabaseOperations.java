/*
 * Runs synchronous ArangoDB operations against the one database name held in this object: document
 * create, read, update and delete, index creation, collection handling and AQL queries. Each call
 * resolves the database through driver.db(dbName) at call time, so createDatabase, which rewrites
 * dbName, redirects every later call. Query templates are found by name, either in a map supplied
 * by the caller or, when isResources is true, in the classpath folder queries. They are then run
 * with fixed cursor options. Single and multi-document writes ask the server to wait for sync and
 * to return the affected document.
 */
package com.landabex.bezeq.arangodb.driver;

import com.arangodb.ArangoCollection;
import com.arangodb.ArangoCursor;
import com.arangodb.ArangoDB;
import com.arangodb.ArangoDBException;
import com.arangodb.entity.CollectionEntity;
import com.arangodb.entity.DatabaseEntity;
import com.arangodb.entity.DocumentCreateEntity;
import com.arangodb.entity.DocumentDeleteEntity;
import com.arangodb.entity.DocumentUpdateEntity;
import com.arangodb.entity.IndexEntity;
import com.arangodb.entity.MultiDocumentEntity;
import com.arangodb.model.AqlQueryOptions;
import com.arangodb.model.DocumentCreateOptions;
import com.arangodb.model.DocumentDeleteOptions;
import com.arangodb.model.DocumentUpdateOptions;
import com.arangodb.model.FulltextIndexOptions;
import com.arangodb.model.GeoIndexOptions;
import com.arangodb.model.HashIndexOptions;
import com.arangodb.model.PersistentIndexOptions;
import com.arangodb.model.SkiplistIndexOptions;
import com.google.common.collect.Maps;
import com.landabex.bezeq.cloud.base.BaseLibrary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DatabaseOperations extends BaseLibrary {

    private ArangoDB driver = null;
    private String dbName = null;
    /**
     * The constructor replaces this empty map with the caller's own instance, so later changes the
     * caller makes to that map are seen here.
     */
    private Map<String, String> queries = Maps.newHashMap();
    /**
     * True selects templates from the classpath; false selects the supplied map.
     */
    private boolean isResources;

    public DatabaseOperations(ArangoDB driver,
                              String dbName,
                              Map<String, String> queries,
                              boolean isResources) {
        this.driver = driver;
        this.dbName = dbName;
        this.queries = queries;
        this.isResources = isResources;
    }

    public DatabaseEntity getDBInfo() throws ArangoDBException {

        DatabaseEntity info = driver.db(dbName).getInfo();

        return info;
    }

    public Boolean createDatabase(String dbName) throws ArangoDBException {

        // dbName is switched before the server call, so even if creation throws, later calls go to
        // the new name.
        this.dbName = dbName;
        return driver.createDatabase(dbName);
    }

    public Boolean deleteDatabase() throws ArangoDBException {

        // Drops whatever dbName holds at the moment, including a name set earlier by
        // createDatabase.
        return driver.db(dbName).drop();
    }

    public CollectionEntity createCollection(String collectionName) throws ArangoDBException {

        return driver.db(dbName).createCollection(collectionName, null);
    }

    public CollectionEntity trancateCollection(String collectionName) throws ArangoDBException {

        return driver.db(dbName).collection(collectionName).truncate();
    }

    public ArangoCollection collection(String collectionName) throws ArangoDBException {

        return driver.db(dbName).collection(collectionName);
    }


    /**
     * Each ensure method passes the field list and options straight to the collection. ArangoDB
     * returns the existing index when an identical one is already present, so repeated calls do
     * not create duplicates.
     */
    public IndexEntity ensureHashIndexes(String collectionName, List<String> indexes, HashIndexOptions options) {

        return driver.db(dbName).collection(collectionName).ensureHashIndex(indexes, options);
    }

    public IndexEntity ensureSkipListIndexes(String collectionName, List<String> indexes, SkiplistIndexOptions options) {

        return driver.db(dbName).collection(collectionName).ensureSkiplistIndex(indexes, options);
    }

    public IndexEntity ensureFullTextIndexes(String collectionName, List<String> indexes, FulltextIndexOptions options) {

        return driver.db(dbName).collection(collectionName).ensureFulltextIndex(indexes, options);
    }

    public IndexEntity ensureGeoIndexes(String collectionName, List<String> indexes, GeoIndexOptions options) {

        return driver.db(dbName).collection(collectionName).ensureGeoIndex(indexes, options);
    }

    public IndexEntity ensurePersistentIndexes(String collectionName, List<String> indexes, PersistentIndexOptions options) {

        return driver.db(dbName).collection(collectionName).ensurePersistentIndex(indexes, options);
    }

    public <T> DocumentDeleteEntity<T> delete(String collection, String key, Class<T> clz) throws ArangoDBException {

        DocumentDeleteOptions options = new DocumentDeleteOptions();
        // returnOld makes the result carry the removed document as type clz, and waitForSync makes
        // the server reply only after the change is written to disk.
        options.returnOld(true);
        options.waitForSync(true);

        return driver.db(dbName).collection(collection).deleteDocument(key, clz, options);
    }

    public <T> MultiDocumentEntity<DocumentDeleteEntity<T>> deleteMulti(String collection, List<String> keys, Class<T> clz) throws ArangoDBException {

        DocumentDeleteOptions options = new DocumentDeleteOptions();
        options.returnOld(true);
        options.waitForSync(true);

        // Each key gets the same options. Per-key failures are reported inside the
        // MultiDocumentEntity instead of being thrown.
        return driver.db(dbName).collection(collection).deleteDocuments(keys, clz, options);
    }


    public <T> MultiDocumentEntity<DocumentCreateEntity<T>> insertMulti(String collection, Collection<T> object) throws ArangoDBException {
        DocumentCreateOptions options = new DocumentCreateOptions();

        // returnNew puts the stored document, including fields the server assigns, into the
        // result.
        options.returnNew(true);
        options.waitForSync(true);

        return driver.db(dbName).collection(collection).insertDocuments(object, options);

    }

    public <T> DocumentCreateEntity<T> insert(String collection, T object) throws ArangoDBException {
        DocumentCreateOptions options = new DocumentCreateOptions();

        options.returnNew(true);
        options.waitForSync(true);

        return driver.db(dbName).collection(collection).insertDocument(object, options);
    }

    public <T> DocumentUpdateEntity<T> update(String collection, String key, T object) throws ArangoDBException {

        DocumentUpdateOptions options = new DocumentUpdateOptions();

        options.returnNew(true);
        options.waitForSync(true);

        return driver.db(dbName).collection(collection).updateDocument(key, object, options);
    }

    /**
     * No keys are passed here, so each object must carry its own document key for the server to
     * match it.
     */
    public <T> MultiDocumentEntity<DocumentUpdateEntity<T>> updateMulti(String collection, List<T> object) throws ArangoDBException {

        DocumentUpdateOptions options = new DocumentUpdateOptions();

        options.returnNew(true);
        options.waitForSync(true);

        return driver.db(dbName).collection(collection).updateDocuments(object, options);
    }

    public <T> T get(String collection, String key, Class<T> clz) throws ArangoDBException {

        debug("get: dbName = ", dbName);

        return driver.db(dbName).collection(collection).getDocument(key, clz);

    }

    /**
     * With a queries folder this is a map lookup, and an unknown name returns null. Otherwise it
     * reads "queries/<name>" from the classpath. If that resource is missing, an ArangoDBException
     * naming it is thrown. On an IOException during reading, the text read so far is returned.
     */
    private String getTemplate(String templateName) throws ArangoDBException {

        if (!isResources) {
            return queries.get(templateName);
        }

        StringBuffer sb = new StringBuffer();

        String file = "queries/" + templateName;

        debug("getTemplate: file = ", file);

        // Both streams are closed on exit. A missing resource makes getResourceAsStream throw
        // before any reading starts.
        try (InputStream in = getResourceAsStream(file);
             BufferedReader br = new BufferedReader(new InputStreamReader(in))) {

            String line;
            while ((line = br.readLine()) != null) {
               // Lines are joined with a space instead of a newline; for example, the lines FOR d
               // IN c and RETURN d become "FOR d IN c RETURN d " with a trailing space.
               sb.append(line + " ");
            }

        } catch (IOException ioe) {
            exception("getTemplate::IOException:", ioe);
        }

        return sb.toString();
    }

    public <T> ArangoCursor<T> execute(String templateName, Map<String, Object> params, Class<T> clz, boolean isPrints)
            throws ArangoDBException {

        if (params == null) {
            params = Maps.newHashMap();
        }

        // In folder mode an unknown name gives a null template, which is passed on to the query
        // call as it is.
        String template = getTemplate(templateName);

        if (isPrints) {
            System.out.println("dbName = " + dbName);
            System.out.println("template = " + template);
            System.out.println("params = " + params);
        }

        AqlQueryOptions options = new AqlQueryOptions();

        // The cursor lives 4 seconds on the server between batch fetches, and count asks the
        // server to report the total number of results.
        options.ttl(4);
        options.count(true);

        ArangoCursor<T> results = driver.db(dbName).query(template, params, options, clz);

        return results;
    }

    public <T> ArangoCursor<T> execute(String templateName, Map<String, Object> params, Class<T> clz)
            throws ArangoDBException {
        // The quiet variant: nothing is printed.
        return execute(templateName, params, clz, false);
    }

    public <T> void executeNoReturn(String templateName, Map<String, Object> params, Class<T> clz)
            throws ArangoDBException {

        if (params == null) {
            params = Maps.newHashMap();
        }

        String template = getTemplate(templateName);

        // Unlike execute, this always prints the database, template and parameters to standard
        // output.
        System.out.println("dbName = " + dbName);
        System.out.println("template = " + template);
        System.out.println("params = " + params);

        AqlQueryOptions options = new AqlQueryOptions();

        options.ttl(4);
        options.count(true);

        // The returned cursor is discarded, so failure shows only as an exception.
        driver.db(dbName).query(template, params, options, clz);
    }

    public <T> ArangoCursor<T> executeQuery(String query, Map<String, Object> params, Class<T> clz) throws ArangoDBException {

        if (params == null) {
            params = Maps.newHashMap();
        }

        AqlQueryOptions options = new AqlQueryOptions();

        // Uses the same time-to-live as execute but does not request the total count.
        options.ttl(4);

        ArangoCursor<T> results = driver.db(dbName).query(query, params, options, clz);

        return results;
    }

    private InputStream getResourceAsStream(String resource) {

        // The thread's context class loader is tried first, and it looks the name up from the
        // classpath root.
        final InputStream in = getContextClassLoader().getResourceAsStream(resource);

        // The fallback is Class.getResourceAsStream, which resolves a relative name against this
        // class's package, for example com/landabex/bezeq/arangodb/driver/queries/name.
        final InputStream found = in == null ? getClass().getResourceAsStream(resource) : in;
        if (found == null) {
            throw new ArangoDBException("Query template not found: " + resource);
        }
        return found;
    }

    private ClassLoader getContextClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }

}
