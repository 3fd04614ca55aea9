package com.landabex.bezeq.arangodb.driver;

import com.arangodb.ArangoCollectionAsync;
import com.arangodb.ArangoCursorAsync;
import com.arangodb.ArangoDBException;
import com.arangodb.ArangoDBAsync;
import com.arangodb.entity.CollectionEntity;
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
import java.util.concurrent.CompletableFuture;

/**
 * Wraps an ArangoDBAsync handle for one database name. Every method resolves driver.db(dbName)
 * when it is called, so changing dbName redirects all later calls. Nothing here waits on the
 * returned futures.
 */
public class DatabaseOperationsAsync extends BaseLibrary {

  private ArangoDBAsync driver = null;

  private String dbName = null;

  /**
   * The constructor replaces this map. It is only read when isResources is false.
   */
  private Map<String, String> queries = Maps.newHashMap();

  /**
   * When true, AQL templates are read from the classpath under "queries/<templateName>". When
   * false, they are looked up in the queries map.
   */
  private boolean isResources;

  /**
   * Constructor with the ArangoDBAsync object and the database name.
   *
   * @param driver
   * @param dbName
   * @param queries
   * @param isResources
   */
  public DatabaseOperationsAsync(ArangoDBAsync driver, String dbName, Map<String, String> queries, boolean isResources) {
    this.driver = driver;
    this.dbName = dbName;
    this.queries = queries;
    this.isResources = isResources;
  }

  /**
   * Create a new database on the server
   *
   * @param dbName
   * @return CompletableFuture
   */
  public CompletableFuture<Boolean> createDatabase(final String dbName) {
    // The name is switched before the create future completes. Later calls target the new database
    // even if creation fails.
    this.dbName = dbName;
    return driver.createDatabase(dbName);
  }

  /**
   * Drop the database on the server
   *
   * @return CompletableFuture
   */
  public CompletableFuture<Boolean> deleteDatabase() {
    return driver.db(dbName).drop();
  }

  /**
   * Create a new collection
   *
   * @param collectionName
   * @return CompletableFuture
   */
  public CompletableFuture<CollectionEntity> createCollection(String collectionName) {
    return driver.db(dbName).createCollection(collectionName, null);
  }

  /**
   * Truncate a collection
   *
   * @param collectionName
   * @return CompletableFuture
   */
  public CompletableFuture<CollectionEntity> trancateCollection(String collectionName) {
    return driver.db(dbName).collection(collectionName).truncate();
  }

  /**
   * Returns the reference of the collection
   *
   * @param collectionName
   * @return ArangoCollectionAsync object
   */
  public ArangoCollectionAsync collection(String collectionName) {
    // This returns a handle only and does not check that the collection exists. It is bound to the
    // dbName current at call time.
    return driver.db(dbName).collection(collectionName);
  }

  /**
   * Creates a new hash index
   *
   * @param collectionName
   * @param indexes
   * @param options
   * @return CompletableFuture
   */
  public CompletableFuture<IndexEntity> ensureHashIndexes(String collectionName, List<String> indexes, HashIndexOptions options) {
    return driver.db(dbName).collection(collectionName).ensureHashIndex(indexes, options);
  }

  /**
   * Creates a new skip-list index
   *
   * @param collectionName
   * @param indexes
   * @param options
   * @return CompletableFuture
   */
  public CompletableFuture<IndexEntity> ensureSkipListIndexes(String collectionName, List<String> indexes, SkiplistIndexOptions options) {
    return driver.db(dbName).collection(collectionName).ensureSkiplistIndex(indexes, options);
  }

  /**
   * Creates a new fulltext index
   *
   * @param collectionName
   * @param indexes
   * @param options
   * @return CompletableFuture
   */
  public CompletableFuture<IndexEntity> ensureFullTextIndexes(String collectionName, List<String> indexes, FulltextIndexOptions options) {
    return driver.db(dbName).collection(collectionName).ensureFulltextIndex(indexes, options);
  }

  /**
   * Creates a new geo-spatial index
   *
   * @param collectionName
   * @param indexes
   * @param options
   * @return CompletableFuture
   */
  public CompletableFuture<IndexEntity> ensureGeoIndexes(String collectionName, List<String> indexes, GeoIndexOptions options) {
    return driver.db(dbName).collection(collectionName).ensureGeoIndex(indexes, options);
  }

  /**
   * Create a new persistent index
   *
   * @param collectionName
   * @param indexes
   * @param options
   * @return CompletableFuture
   */
  public CompletableFuture<IndexEntity> ensurePersistentIndexes(String collectionName, List<String> indexes, PersistentIndexOptions options) {
    return driver.db(dbName).collection(collectionName).ensurePersistentIndex(indexes, options);
  }

  /**
   * Deletes Single Document by key or id from a given collection
   *
   * @param <T>
   * @param collection
   * @param key
   * @param clz
   * @return CompletableFuture
   */
  public <T> CompletableFuture<DocumentDeleteEntity<T>> delete(String collection, String key, Class<T> clz) {
    DocumentDeleteOptions options = new DocumentDeleteOptions();
    // returnOld makes the result carry the deleted document as clz. waitForSync holds the reply
    // until the server has synced the change.
    options.returnOld(true);
    options.waitForSync(true);
    return driver.db(dbName).collection(collection).deleteDocument(key, clz, options);
  }

  /**
   * Deletes Multi Document by key or id from a given collection
   *
   * @param <T>
   * @param collection
   * @param keys
   * @param clz
   * @return CompletableFuture
   */
  public <T> CompletableFuture<MultiDocumentEntity<DocumentDeleteEntity<T>>> deleteMulti(String collection, List<String> keys, Class<T> clz) {
    DocumentDeleteOptions options = new DocumentDeleteOptions();
    // Same options as single delete, applied to every key in the list.
    options.returnOld(true);
    options.waitForSync(true);
    return driver.db(dbName).collection(collection).deleteDocuments(keys, clz, options);
  }

  /**
   * Insert Multi Documents in to a given collection
   *
   * @param <T>
   * @param collection
   * @param object
   * @return CompletableFuture
   */
  public <T> CompletableFuture<MultiDocumentEntity<DocumentCreateEntity<T>>> insertMulti(String collection, Collection<T> object) {
    DocumentCreateOptions options = new DocumentCreateOptions();
    // returnNew makes each result carry the stored document, including the server-assigned key.
    options.returnNew(true);
    options.waitForSync(true);
    return driver.db(dbName).collection(collection).insertDocuments(object, options);
  }

  /**
   * Insert A Document in to a given collection
   *
   * @param <T>
   * @param collection
   * @param object
   * @return CompletableFuture
   */
  public <T> CompletableFuture<DocumentCreateEntity<T>> insert(String collection, T object) {
    DocumentCreateOptions options = new DocumentCreateOptions();
    options.returnNew(true);
    options.waitForSync(true);
    return driver.db(dbName).collection(collection).insertDocument(object, options);
  }

  /**
   * Update A Document in to a given collection
   *
   * @param <T>
   * @param collection
   * @param key
   * @param object
   * @return CompletableFuture
   */
  public <T> CompletableFuture<DocumentUpdateEntity<T>> update(String collection, String key, T object) {
    DocumentUpdateOptions options = new DocumentUpdateOptions();
    options.returnNew(true);
    options.waitForSync(true);
    // This is a partial update: attributes absent from object are kept on the stored document.
    return driver.db(dbName).collection(collection).updateDocument(key, object, options);
  }

  /**
   * Update Multi Documents in to a given collection
   *
   * @param <T>
   * @param collection
   * @param object
   * @return CompletableFuture
   */
  public <T> CompletableFuture<MultiDocumentEntity<DocumentUpdateEntity<T>>> updateMulti(String collection, List<T> object) {
    DocumentUpdateOptions options = new DocumentUpdateOptions();
    options.returnNew(true);
    options.waitForSync(true);
    // No key list is passed, so each element must carry its own document key.
    return driver.db(dbName).collection(collection).updateDocuments(object, options);
  }

  /**
   * GET A Document from a given collection
   *
   * @param <T>
   * @param collection
   * @param key
   * @param clz
   * @return CompletableFuture
   */
  public <T> CompletableFuture<T> get(String collection, String key, Class<T> clz) {
    debug("get: dbName = ", dbName);
    return driver.db(dbName).collection(collection).getDocument(key, clz);
  }

  /**
   * Load the AQL from the query map or from a resource file
   *
   * @param templateName
   * @return String
   */
  private String getTemplate(String templateName) {
    if (!isResources) {
      // An unknown name yields null here, and that null is passed on as the query text.
      return queries.get(templateName);
    } else {
      // Lines are joined with a single space, not a newline. A template must therefore avoid "//"
      // comments, which would swallow everything after them.
      StringBuffer sb = new StringBuffer();
      String file = "queries/" + templateName;
      debug("getTemplate: file = ", file);
      try (InputStream in = getResourceAsStream(file)) {
        // No charset is given, so the platform default charset decodes the file.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
          String line;
          while ((line = br.readLine()) != null) {
            sb.append(line + " ");
          }
        }
      } catch (IOException ex) {
        // A read error is only logged. The text gathered so far, possibly empty, is still returned
        // and run.
        exception("getTemplate::IOException:", ex);
      }
      return sb.toString();
    }
  }

  /**
   * Execute the given AQL template
   *
   * @param <T>
   * @param templateName
   * @param params
   * @param clz
   * @param isPrints
   * @return CompletableFuture
   */
  public <T> CompletableFuture<ArangoCursorAsync<T>> execute(String templateName, Map<String, Object> params, Class<T> clz, boolean isPrints) {
    // A null params map becomes an empty map, so the query always receives bind variables.
    if (params == null) {
      params = Maps.newHashMap();
    }
    String template = getTemplate(templateName);
    if (isPrints) {
      System.out.println("template = " + template);
      System.out.println("params = " + params);
    }
    AqlQueryOptions options = new AqlQueryOptions();
    // The cursor lives 4 seconds on the server between fetches. Later batches must be read within
    // that window.
    options.ttl(4);
    // Asks the server to include the total result count in the cursor.
    options.count(true);
    CompletableFuture<ArangoCursorAsync<T>> results = driver.db(dbName).query(template, params, options, clz);
    return results;
  }

  /**
   * Execute the given AQL template
   *
   * @param <T>
   * @param templateName
   * @param params
   * @param clz
   * @return CompletableFuture
   */
  public <T> CompletableFuture<ArangoCursorAsync<T>> execute(String templateName, Map<String, Object> params, Class<T> clz) {
    // Same as the four-argument form with printing off.
    return execute(templateName, params, clz, false);
  }

  /**
   * Execute the given AQL template without returning the result
   *
   * @param <T>
   * @param templateName
   * @param params
   * @param clz
   */
  public <T> void executeNoReturn(String templateName, Map<String, Object> params, Class<T> clz) {
    // The query future is dropped, so the caller can neither wait for completion nor see a
    // failure. Unlike execute, the template and params are always printed.
    if (params == null) {
      params = Maps.newHashMap();
    }
    String template = getTemplate(templateName);
    System.out.println("template = " + template);
    System.out.println("params = " + params);
    AqlQueryOptions options = new AqlQueryOptions();
    options.ttl(4);
    options.count(true);
    driver.db(dbName).query(template, params, options, clz);
  }

  /**
   * Execute the given AQL query string
   *
   * @param <T>
   * @param query
   * @param params
   * @param clz
   * @return CompletableFuture
   */
  public <T> CompletableFuture<ArangoCursorAsync<T>> executeQuery(String query, Map<String, Object> params, Class<T> clz) {
    // Takes raw AQL text with no template lookup. Unlike execute, count is not requested.
    if (params == null) {
      params = Maps.newHashMap();
    }
    AqlQueryOptions options = new AqlQueryOptions();
    options.ttl(4);
    CompletableFuture<ArangoCursorAsync<T>> results = driver.db(dbName).query(query, params, options, clz);
    return results;
  }

  /**
   * The context class loader is tried first. If it finds nothing, this class's own loader is used,
   * and a relative name then resolves against the runtime class's package.
   */
  private InputStream getResourceAsStream(String resource) {
    final InputStream in = getContextClassLoader().getResourceAsStream(resource);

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
