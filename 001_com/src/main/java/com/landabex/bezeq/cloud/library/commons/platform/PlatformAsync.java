/*
 * Keeps per-environment service configuration in an ArangoDB collection and hands it out as typed
 * objects. The JSON constructor maps its argument to a DatabaseConfiguration. Only when that
 * configuration enables database support does it connect the driver, make sure the platform
 * collection and its three environment documents exist, read them back, load the I18N settings and
 * make sure the graph exists. getServiceConfiguration picks the document whose key equals the
 * configured env and reads the section named by the requested class's key(). It either decodes
 * that section or writes the class defaults into the document, and caches the result by class name
 * until a refresh bypasses the cache.
 */
package com.landabex.bezeq.cloud.library.commons.platform;

import com.arangodb.ArangoDBException;
import com.arangodb.entity.EdgeDefinition;
import com.arangodb.entity.GraphEntity;
import com.arangodb.model.GraphCreateOptions;
import com.arangodb.velocypack.VPackBuilder;
import com.arangodb.velocypack.VPackSlice;
import com.arangodb.velocypack.ValueType;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.landabex.bezeq.arangodb.driver.ArangoDBDriverAsync;
import com.landabex.bezeq.arangodb.driver.exceptions.ArangoDBExceptionWrapper;
import com.landabex.bezeq.cloud.base.BaseLibrary;
import com.landabex.bezeq.cloud.base.configuration.BaseConfiguration;
import com.landabex.bezeq.cloud.base.configuration.DatabaseConfiguration;
import com.landabex.bezeq.cloud.base.utilities.JsonUtil;
import com.landabex.bezeq.cloud.library.commons.configuration.I18NConfiguration;
import com.landabex.bezeq.cloud.library.commons.configuration.LanguageConfiguration;

import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

public class PlatformAsync extends BaseLibrary {

    /**
     * Name of both the collection that holds the environment documents and the graph's orphan
     * collection.
     */
    public static final String COLLECTION = "platform";
    /**
     * These three keys are the _key values of the stored documents and the only env values
     * confByEnv recognises.
     */
    public static final String DEVELOPMENT_KEY = "development";
    public static final String STAGING_KEY = "staging";
    public static final String PRODUCTION_KEY = "production";

    private DatabaseConfiguration dbConf;

    private I18NConfiguration i18nConf;

    private ArangoDBDriverAsync driver;

    /**
     * Start as bare {_key} stubs from createConfigSegments and are then replaced by the stored
     * documents in populateData; confByEnv returns one of them.
     */
    private VPackSlice devPlatformConf;
    private VPackSlice stagingPlatformConf;
    private VPackSlice productionPlatformConf;

    /**
     * Keyed by configuration class name; filled only by getServiceConfiguration and read only when
     * no refresh is asked for.
     */
    private Map<String, Object> confCache = Maps.newHashMap();

    /**
     * Leaves dbConf, driver and every configuration slice null, so the getters return null.
     */
    public PlatformAsync() {
        super();
    }

    public PlatformAsync(final JsonObject json) {
        super();
        entry("Platform: json = ", json);
        final VPackSlice vPackSlice = JsonUtil.toVPackSlice(json);
        dbConf = JsonUtil.toObject(vPackSlice, DatabaseConfiguration.class);
        debug("Platform: dbConf = ", dbConf);

        // With a null dbConf or support switched off, no database call is made; otherwise
        // setupDatabase must run first because every later step goes through the driver it
        // creates.
        if (dbConf != null && dbConf.isSupportDBConf()) {
            setupDatabase();
            loadPlatformData();
            createGraph();
        }

        exit("Platform");
    }

    public I18NConfiguration getI18nConf() {
        return i18nConf;
    }

    /**
     * Relies on loadLanguage having run; on instances without database support i18nConf is null.
     */
    public LanguageConfiguration getLang() {
        return i18nConf.getLang();
    }

    public DatabaseConfiguration getDbConf() {
        return dbConf;
    }

    /**
     * Returns null for a null throwable, otherwise wraps it.
     */
    protected ArangoDBExceptionWrapper getDBException(Throwable exception) {
        ArangoDBExceptionWrapper error = null;
        if (exception != null) {
            error = new ArangoDBExceptionWrapper(exception);
        }
        return error;
    }

    private void createGraph() {
        entry("createGraph");
        final String graphName = dbConf.getGraphname();
        // A graph name of exactly "none" skips graph setup entirely.
        if (graphName.equals("none")) {
            debug("createGraph: No need a graph here.");
            return;
        }
        // Six edge collections are defined, each linking its from vertex collections to its to
        // collections, e.g. containsA lets clouds, storages or collections point at storages,
        // collections or files.
        final List<EdgeDefinition> edges = Lists.newArrayList();

        EdgeDefinition containsA = new EdgeDefinition();
        containsA.collection("containsA");
        containsA.from("clouds", "storages", "collections");
        containsA.to("storages", "collections", "files");
        edges.add(containsA);

        EdgeDefinition shareWith = new EdgeDefinition();
        shareWith.collection("sharedWith");
        shareWith.from("collections", "files");
        shareWith.to("users");
        edges.add(shareWith);

        EdgeDefinition ownA = new EdgeDefinition();
        ownA.collection("ownsA");
        ownA.from("users");
        ownA.to("activities", "clouds", "collections", "files", "notifications", "posts", "storages");
        edges.add(ownA);

        EdgeDefinition usesA = new EdgeDefinition();
        usesA.collection("usesA");
        usesA.from("users");
        usesA.to("services");
        edges.add(usesA);

        EdgeDefinition taggedIn = new EdgeDefinition();
        taggedIn.collection("taggedIn");
        taggedIn.from("faces", "places");
        taggedIn.to("files");
        edges.add(taggedIn);

        EdgeDefinition childOf = new EdgeDefinition();
        childOf.collection("childOf");
        childOf.from("users");
        childOf.to("clouds");
        edges.add(childOf);

        // The platform collection appears in no edge definition, so it is attached to the graph as
        // an orphan collection.
        final GraphCreateOptions options = new GraphCreateOptions();
        options.orphanCollections(COLLECTION);

        debug("createGraph: attempt to create " + edges + " colletions.");

        // A null info or any throwable from the lookup, such as the graph not existing yet, leads
        // to a creation attempt; only a non-null info skips it.
        try {
            GraphEntity info = driver.getGraph(graphName).getInfo().get();
            if (info == null) {
                createGraphInArangoDB(graphName, edges, options);
            } else {
                debug("createGraph: graph is already exist.");
            }
        } catch (Throwable e) {
            debug("createGraph::ArangoDBException:", e.getMessage());
            createGraphInArangoDB(graphName, edges, options);
        }

        exit("createGraph");
    }

    /**
     * Only ArangoDBException, also as the cause of the failed future, is caught and logged; other
     * exceptions propagate to the constructor.
     */
    private void createGraphInArangoDB(final String graphName, final List<EdgeDefinition> edges, final GraphCreateOptions options) {
        try {
            debug("createGraph: graphName = " + graphName + ", edges = " + edges + ", options = " + options);
            driver.createGraph(graphName, edges, options).join();
            debug("createGraph: graph created.");
        } catch (ArangoDBException | CompletionException e) {
            debug("createGraphInArangoDB: e = ", e.getMessage());
            debug("createGraph: graph creation error!.");
        }
    }

    /**
     * Inserts one stub document per environment, each in its own try, so a failed insert, such as
     * one for a key already stored, does not skip the remaining ones.
     */
    private void createConfigSegments() {
        entry("createConfigSegments");
        try {
            devPlatformConf = initObj(DEVELOPMENT_KEY);
            driver.insert(COLLECTION, devPlatformConf).join();
        } catch (ArangoDBException | CompletionException e) {
            debug("loadPlatformData::InterruptedException: " + e.getMessage());
        }
        try {
            stagingPlatformConf = initObj(STAGING_KEY);
            driver.insert(COLLECTION, stagingPlatformConf).join();
        } catch (ArangoDBException | CompletionException e) {
            debug("loadPlatformData::InterruptedException: " + e.getMessage());
        }
        try {
            productionPlatformConf = initObj(PRODUCTION_KEY);
            driver.insert(COLLECTION, productionPlatformConf).join();
        } catch (ArangoDBException | CompletionException e) {
            debug("loadPlatformData::InterruptedException: " + e.getMessage());
        }
        exit("createConfigSegments");
    }

    /**
     * Runs on construction and again on each refrashConfiguration; failures from creating the
     * collection are caught so the documents are still reread.
     */
    private void loadPlatformData() {
        entry("loadPlatformData - no params.");
        try {
            debug("loadPlatformData: try to create platform collection.");
            driver.createCollection(COLLECTION).join();
            debug("loadPlatformData: creating platform collection.");
        } catch (ArangoDBException | CompletionException e) {
            debug("loadPlatformData: Error = " + e.getMessage());
        }
        // populateData must follow the inserts so the slices hold the stored documents, and
        // loadLanguage must follow populateData because it reads the current environment's slice.
        createConfigSegments();
        populateData();
        loadLanguage();
        exit("loadPlatformData");
    }

    private void loadLanguage() {
        entry("loadLanguage");

        // Uses the cached lookup, so on a refresh it returns the I18NConfiguration already in
        // confCache instead of rereading the document.
        i18nConf = getServiceConfiguration(I18NConfiguration.class);

        exit("loadLanguage");
    }

    /**
     * Builds a VelocyPack object whose only attribute is _key, e.g. initObj("staging") gives
     * {"_key":"staging"}.
     */
    private VPackSlice initObj(final String key) {
        VPackBuilder builder = new VPackBuilder();
	    builder.add(ValueType.OBJECT);
        builder.add("_key", key);
	    builder.close();

	    return builder.slice();
    }

    /**
     * Without a driver the slices are left as they are. Any failure, including one in the three
     * reads, is passed to exception(), and the slices read before it keep their new values.
     */
    public void populateData() {
        entry("populateData");
        try {
            debug("populateData: driver = ", driver);
            if (driver != null) {
                this.devPlatformConf = driver.get(COLLECTION, DEVELOPMENT_KEY, VPackSlice.class).get();
                this.stagingPlatformConf = driver.get(COLLECTION, STAGING_KEY, VPackSlice.class).get();
                this.productionPlatformConf = driver.get(COLLECTION, PRODUCTION_KEY, VPackSlice.class).get();
            }
        } catch (Throwable e) {
            exception("populateData::ArangoDBException:", e);
        }
        exit("populateData");
    }

    /**
     * Copies connection settings from dbConf into a new driver; an ArangoDBException from connect
     * is passed to exception() and the constructor carries on with that driver.
     */
    private void setupDatabase() {
        entry("setupDatabase");
        driver = new ArangoDBDriverAsync();
        driver.setHost(dbConf.getHost());
        driver.setPort(dbConf.getPort());
        driver.setDbName(dbConf.getDbname());
        driver.setGraphName(dbConf.getGraphname());
        driver.setUsername(dbConf.getUsername());
        driver.setPassword(dbConf.getPassword());
        driver.setQueriesPath(dbConf.getQueries());

        try {
            driver.connect(dbConf.getPoolsize());
        } catch (ArangoDBException e) {
            exception("setupDatabase::Exception:", e);
        }

        exit("setupDatabase");
    }

    public ArangoDBDriverAsync db() {
        return driver;
    }

    /**
     * Matches env exactly and case-sensitively against the three keys; any other value, e.g.
     * "test", yields null, and getServiceConfiguration then returns plain defaults.
     */
    private VPackSlice confByEnv() {
        VPackSlice conf = null;
        if (dbConf.getEnv().equals(DEVELOPMENT_KEY)) {
            conf = devPlatformConf;
        } else if (dbConf.getEnv().equals(STAGING_KEY)) {
            conf = stagingPlatformConf;
        } else if (dbConf.getEnv().equals(PRODUCTION_KEY)) {
            conf = productionPlatformConf;
        }
        return conf;
    }

    /**
     * Rereads all platform documents first, then bypasses the cache so the class is decoded from
     * the fresh slice and its cache entry replaced.
     */
    public <T extends BaseConfiguration> T refrashConfiguration(final Class<T> clz) {
        loadPlatformData();
        return getServiceConfiguration(clz, true);
    }

    public <T extends BaseConfiguration> T getServiceConfiguration(final Class<T> clz) {
        return getServiceConfiguration(clz, false);
    }

    /**
     * Returns the cached instance unless isRefresh is set; otherwise builds a default instance
     * through the no-arg constructor, so T needs an accessible one, and returns null if that
     * fails.
     */
    public <T extends BaseConfiguration> T getServiceConfiguration(final Class<T> clz, final boolean isRefresh) {
        entry("getServiceConfiguration: clz = ", clz);
        T conf = null;
        try {
            final String cacheKey = clz.getName();

            if (!isRefresh) {
                // The cast holds because entries are stored only under their own class name.
                conf = (T) confCache.get(cacheKey);
                if (conf != null) {
                    return conf;
                }
            }

            conf = clz.newInstance();

            debug("getServiceConfiguration: conf = ", conf);
            String key = conf.key();
            debug("getServiceConfiguration: key = " + key + ", confByEnv() = " + confByEnv());
            // Without a slice for the env, the defaults are returned uncached and nothing is
            // written.
            if (confByEnv() == null) {
                return conf;
            }

            // VelocyPack returns a slice of type NONE for a missing attribute rather than null.
            final VPackSlice vPackSlice = confByEnv().get(key);
            debug("getServiceConfiguration: vPackSlice = ", vPackSlice.getType());
            if (vPackSlice.getType() == ValueType.NONE) {
                // not stored yet: write the defaults into the current environment's document
                final VPackBuilder builder = new VPackBuilder();
                builder.add(ValueType.OBJECT);
                builder.add(conf.key(), JsonUtil.toVPackSlice(conf));
                builder.close();
                // E.g. with env staging and key k, document staging is updated with attribute k
                // holding the defaults; the in-memory slice is not reloaded, so later calls are
                // served from the cache entry set below.
                driver.update(COLLECTION, dbConf.getEnv(), builder.slice()).join();
            } else {
                debug("getServiceConfiguration: vPackSlice = " + vPackSlice + ", clz = " + clz);
                // A stored section replaces the defaults entirely; the default instance built
                // above is discarded.
                conf = JsonUtil.toObject(vPackSlice, clz);
            }
            confCache.put(cacheKey, conf);
        } catch (InstantiationException e) {
            // Reached when newInstance fails; conf is still null here, so null is returned.
            exception("getServiceConfiguration::InstantiationException:", e);
        } catch (IllegalAccessException e) {
            exception("getServiceConfiguration::IllegalAccessException:", e);
        }
        exit("getServiceConfiguration: return = ", conf);
        return conf;
    }
}
