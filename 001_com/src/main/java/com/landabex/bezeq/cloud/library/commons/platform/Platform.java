/*
 * Loads database settings from JSON. When those settings enable database configuration, it
 * connects an ArangoDB driver, makes sure the "platform" collection and its three environment
 * documents exist, reads them back, loads the i18n section and creates the named graph, in that
 * order, because each later step uses the driver or the documents set by an earlier one.
 * getServiceConfiguration then serves each configuration class from the document of the current
 * environment, writes the class's own values back when its section is missing, and caches the
 * result by class name. The driver, the three environment slices and the cache are shared by these
 * methods.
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
import com.landabex.bezeq.arangodb.driver.ArangoDBDriver;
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

/**
 * The Platform library that is build over the ArangoDB database.
 * This library able to handle graphs and hold all the configuration for the platform.
 * It will configure the database and generate a 'platform' collection that contains all the relative
 * configuration for each service.
 */
public class Platform extends BaseLibrary {

    /**
     * Holds one document per environment, keyed by the constants below; it is also added to the
     * graph as an orphan collection.
     */
    public static final String COLLECTION = "platform";

    public static final String DEVELOPMENT_KEY = "development";
    public static final String STAGING_KEY = "staging";
    public static final String PRODUCTION_KEY = "production";

    private DatabaseConfiguration dbConf;
    private I18NConfiguration i18nConf;
    private ArangoDBDriver driver;

    /**
     * These start as initObj placeholders containing only _key, until populateData replaces them
     * with the stored documents.
     */
    private VPackSlice devPlatformConf;
    private VPackSlice stagingPlatformConf;
    private VPackSlice productionPlatformConf;

    /**
     * Maps a configuration class name to the instance last returned for it. Callers get the cached
     * instance itself, so changes they make show up in later calls until a refresh replaces the
     * entry.
     */
    private Map<String, Object> confCache = Maps.newHashMap();

    /**
     * The constructor that get a json-Object with the database configuration inside.
     *
     * @param json that hold the configuration for the database.
     */
    public Platform(JsonObject json) {
        entry("Platform: json = ", json);

        VPackSlice vPackSlice = JsonUtil.toVPackSlice(json);
        dbConf = JsonUtil.toObject(vPackSlice, DatabaseConfiguration.class);
        debug("Platform: dbConf = ", dbConf);
        // Otherwise driver, i18nConf and the environment slices all stay null, and getLang, which
        // needs i18nConf, throws a NullPointerException.
        if (dbConf != null && dbConf.isSupportDBConf()) {
            setupDatabase();
            loadPlatformData();
            createGraph();
        }

        exit("Platform");
    }

    public Platform() {
    }

    public I18NConfiguration getI18nConf() {
        return i18nConf;
    }

    public LanguageConfiguration getLang() {
        return i18nConf.getLang();
    }

    public DatabaseConfiguration getDbConf() {
        return dbConf;
    }

    /**
     * Wraps a non-null throwable; a null argument gives null, so the method can be called with an
     * absent failure without a check.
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

        String graphName = dbConf.getGraphname();

        // Only a graph name of exactly "none" turns graph creation off. A null graph name throws a
        // NullPointerException here.
        if (graphName.equals("none")) {
            debug("createGraph: No need a graph here.");
            return;
        }

        // graph edges & vertices definition
        List<EdgeDefinition> edges = Lists.newArrayList();

        // Each definition names an edge collection and the vertex collections its edges may start
        // from and end in; for example, containsA links clouds, storages or collections to
        // storages, collections or files.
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

        EdgeDefinition childOf=new EdgeDefinition();
        childOf.collection("childOf");
        childOf.from("users");
        childOf.to("clouds");
        edges.add(childOf);

        // graph options
        GraphCreateOptions options = new GraphCreateOptions();
        options.orphanCollections(COLLECTION, "shares");

        // checks whether the graph exists and creates it otherwise
        debug("createGraph: attempt to create " + edges + " colletions.");

        try {
            // A lookup that throws ArangoDBException is treated like a missing graph, and creation
            // is attempted. An existing graph is left as it is, so its edge definitions are not
            // updated from the list above.
            GraphEntity info = driver.getGraph(graphName).getInfo();
            if (info == null) {
                // will never be here if any exception thrown !
                createGraphInArangoDB(graphName, edges, options);
            } else {
                debug("createGraph: graph is already exist.");
            }
        } catch (ArangoDBException e) {
            debug("createGraph::ArangoDBException:", e.getErrorMessage());
            createGraphInArangoDB(graphName, edges, options);
        }

        exit("createGraph");
    }

    private void createGraphInArangoDB(String graphName, List<EdgeDefinition> edges,
                                       GraphCreateOptions options) {

        // Creation errors are only logged, so the constructor still finishes when the graph cannot
        // be created.
        try {
            debug("createGraph: graphName = " + graphName + ", edges = " + edges + ", options = " + options);
            driver.createGraph(graphName, edges, options);
            debug("createGraph: graph created.");
        } catch (ArangoDBException e) {
            debug("createGraphInArangoDB: e = ", e.getErrorMessage());
            debug("createGraph: graph creation error!.");
        }
    }

    private void createConfigSegments() {
        entry("createConfigSegments");

        // Each environment has its own try, so one failed insert does not stop the others. An
        // insert fails when a document with that _key already exists, which keeps stored settings
        // from being overwritten. The field gets the placeholder even when the insert fails.
        try {
            devPlatformConf = initObj(DEVELOPMENT_KEY);
            driver.insert(COLLECTION, devPlatformConf);
        } catch (ArangoDBException e) {
            debug("loadPlatformData::InterruptedException: " + e.getMessage());
        }
        try {
            stagingPlatformConf = initObj(STAGING_KEY);
            driver.insert(COLLECTION, stagingPlatformConf);
        } catch (ArangoDBException e) {
            debug("loadPlatformData::InterruptedException: " + e.getMessage());
        }
        try {
            productionPlatformConf = initObj(PRODUCTION_KEY);
            driver.insert(COLLECTION, productionPlatformConf);
        } catch (ArangoDBException e) {
            debug("loadPlatformData::InterruptedException: " + e.getMessage());
        }

        exit("createConfigSegments");
    }

    private void loadPlatformData() {
        entry("loadPlatformData - no params.");

        // The error raised when the collection already exists is logged and ignored, so this step
        // can run on every start.
        try {
            debug("loadPlatformData: try to create " + COLLECTION + " collection.");
            driver.createCollection(COLLECTION);
            debug("loadPlatformData: creating " + COLLECTION + " collection.");
        } catch (ArangoDBException e) {
            debug("loadPlatformData: Error = " + e.getMessage());
        }
        // populateData needs the documents to exist, and loadLanguage reads the slices that
        // populateData sets.
        createConfigSegments();
        populateData();
        loadLanguage();

        exit("loadPlatformData");
    }

    private void loadLanguage() {
        entry("loadLanguage");

        // This goes through the cache, so on a later loadPlatformData, such as one from
        // refrashConfiguration, an already cached I18NConfiguration is kept rather than read
        // again.
        i18nConf = getServiceConfiguration(I18NConfiguration.class);

        exit("loadLanguage");
    }

    private VPackSlice initObj(String key) {

        // Builds the minimal document {"_key": key}, for example {"_key": "staging"}.
        VPackBuilder builder = new VPackBuilder();
        builder.add(ValueType.OBJECT);
        builder.add("_key", key);
        builder.close();

        return builder.slice();
    }

    public void populateData() {
        entry("populateData");

        try {
            debug("populateData: driver = ", driver);
            // With no driver, the slices keep their previous values. A failing read is logged and
            // skips the reads after it, so later environments keep their placeholders.
            if (driver != null) {
                devPlatformConf = driver.get(COLLECTION, DEVELOPMENT_KEY, VPackSlice.class);
                stagingPlatformConf = driver.get(COLLECTION, STAGING_KEY, VPackSlice.class);
                productionPlatformConf = driver.get(COLLECTION, PRODUCTION_KEY, VPackSlice.class);
            }
        } catch (ArangoDBException e) {
            exception("populateData::ArangoDBException:", e);
        }
        exit("populateData");
    }

    private void setupDatabase() {
        entry("setupDatabase");

        driver = new ArangoDBDriver();
        driver.setHost(dbConf.getHost());
        driver.setPort(dbConf.getPort());
        driver.setDbName(dbConf.getDbname());
        driver.setGraphName(dbConf.getGraphname());
        driver.setUsername(dbConf.getUsername());
        driver.setPassword(dbConf.getPassword());
        driver.setQueriesPath(dbConf.getQueries());

        // A connection failure is logged but not rethrown, and the later setup steps still run
        // with this driver.
        try {
            driver.connect(dbConf.getPoolsize());
        } catch (ArangoDBException e) {
            exception("setupDatabase::Exception:", e);
        }

        exit("setupDatabase");
    }

    public ArangoDBDriver db() {
        return driver;
    }

    /**
     * Matches dbConf.getEnv() against the three keys by exact, case-sensitive comparison; any
     * other value, such as "Production", gives null.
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
     * Re-runs the whole loading sequence, then bypasses the cache for clz and stores the freshly
     * read instance in its place.
     */
    public <T extends BaseConfiguration> T refrashConfiguration(Class<T> clz) {

        loadPlatformData();

        return getServiceConfiguration(clz, true);
    }

    public <T extends BaseConfiguration> T getServiceConfiguration(Class<T> clz) {
        return getServiceConfiguration(clz, false);
    }

    /**
     * Returns the cached instance unless isRefresh is set. Otherwise it creates clz through its
     * no-argument constructor to learn its key, then reads that section from the current
     * environment document.
     */
    public <T extends BaseConfiguration> T getServiceConfiguration(Class<T> clz, boolean isRefresh) {
        entry("getServiceConfiguration: clz = ", clz);
        T conf = null;
        try {

            String cacheKey = clz.getName();

            if (!isRefresh) {
                conf = (T) confCache.get(cacheKey);

                if (conf != null) {
                    return conf;
                }
            }

            // clz needs an accessible no-argument constructor; without one the exception is logged
            // and null is returned.
            conf = clz.newInstance();
            debug("getServiceConfiguration: conf = ", conf);
            String key = conf.key();
            debug("getServiceConfiguration: key = " + key + ", confByEnv() = " + confByEnv());
            // With no environment document, the new instance is returned without being cached, so
            // each such call builds a fresh one.
            if (confByEnv() == null) {
                return conf;
            }

            VPackSlice vPackSlice = confByEnv().get(key);

            debug("getServiceConfiguration: vPackSlice = ", vPackSlice.getType());

            // NONE marks a missing attribute. The section is then written into the environment
            // document as {key: values of the new instance}, such as {"i18n": {...}}. That
            // instance is cached and returned, but the in-memory slice is not reread, so later
            // lookups rely on the cache until a refresh.
            if (vPackSlice.getType() == ValueType.NONE) {
                VPackBuilder builder = new VPackBuilder();
                builder.add(ValueType.OBJECT);
                builder.add(conf.key(), JsonUtil.toVPackSlice(conf));
                builder.close();
                driver.update(COLLECTION, dbConf.getEnv(), builder.slice());
            } else {
                debug("getServiceConfiguration: vPackSlice = " + vPackSlice + ", clz = " + clz);
                conf = JsonUtil.toObject(vPackSlice, clz);
            }

            confCache.put(cacheKey, conf);

        } catch (InstantiationException e) {
            exception("getServiceConfiguration::InstantiationException:", e);
        } catch (IllegalAccessException e) {
            exception("getServiceConfiguration::IllegalAccessException:", e);
        }

        exit("getServiceConfiguration: return = ", conf);

        return conf;
    }

}
