/*
 * Exercises ArangoDBDriver against the HTTP server held by the DatabaseStandIn class rule. Each
 * test gets a fresh database, named from System.nanoTime() and created directly in that server's
 * store, and a driver connected to it with fixed credentials. The tests walk through database,
 * collection and index set-up, single and batch document writes, a named graph with its vertices
 * and edges, and AQL run both from named templates and as literal text. Single calls report
 * failure as an ArangoDBException with an error number. Batch calls instead return per-document
 * error entries in a MultiDocumentEntity.
 */
package com.landabex.bezeq.arangodb.driver;

import com.arangodb.ArangoDBException;
import com.arangodb.entity.BaseDocument;
import com.arangodb.entity.BaseEdgeDocument;
import com.arangodb.entity.DocumentCreateEntity;
import com.arangodb.entity.DocumentDeleteEntity;
import com.arangodb.entity.EdgeDefinition;
import com.arangodb.entity.IndexType;
import com.arangodb.entity.MultiDocumentEntity;
import com.arangodb.model.FulltextIndexOptions;
import com.arangodb.model.GeoIndexOptions;
import com.arangodb.model.GraphCreateOptions;
import com.arangodb.model.HashIndexOptions;
import com.arangodb.model.PersistentIndexOptions;
import com.arangodb.model.SkiplistIndexOptions;
import com.landabex.bezeq.tests.DatabaseStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The sync driver wrapper's jobs, over HTTP+JSON to the database stand-in. */
public class ArangoDBDriverTest {

    /**
     * One server is shared by every test in the class. connect reads its port and setUp writes to
     * its store, so tests are kept apart only by their distinct database names.
     */
    @ClassRule
    public static DatabaseStandIn db = new DatabaseStandIn();

    /**
     * Gives runsTemplatesAndQueries a directory to write a query template into. JUnit removes it
     * after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * setUp assigns this before it calls connect, because connect reads it.
     */
    private String dbName;
    private ArangoDBDriver driver;

    /**
     * Builds a BaseDocument from a key and alternating name/value arguments. For example,
     * doc("u1", "name", "Dana", "age", 30) sets name to Dana and age to 30. An odd number of
     * arguments makes pairs[i + 1] go out of range, and a non-String name fails the cast. A null
     * key is passed through as is, which the tests use for update patches.
     */
    static BaseDocument doc(String key, Object... pairs) {
        BaseDocument d = new BaseDocument(key);
        for (int i = 0; i < pairs.length; i += 2) {
            d.addAttribute((String) pairs[i], pairs[i + 1]);
        }
        return d;
    }

    /**
     * Returns a driver connected to the current dbName on the class rule's port. queriesPath
     * chooses where execute looks up named templates: setUp passes null, which reaches the
     * classpath template, while runsTemplatesAndQueries passes a folder path and gets the files in
     * that folder.
     */
    private ArangoDBDriver connect(String queriesPath) {
        ArangoDBDriver d = new ArangoDBDriver();
        d.setHost("127.0.0.1");
        d.setPort(db.port);
        d.setDbName(dbName);
        d.setGraphName("none");
        d.setUsername("root");
        d.setPassword("secret");
        d.setQueriesPath(queriesPath);
        // Runs after every setter, so the connection sees the configured host, port, database,
        // credentials and queries path.
        d.connect();
        return d;
    }

    @Before
    public void setUp() {
        // nanoTime gives each test its own database name on the shared server, for example
        // sync123456789.
        dbName = "sync" + System.nanoTime();
        // The database is created in the server's store rather than through the driver, so connect
        // finds it already there.
        db.server.store.createDatabase(dbName);
        driver = connect(null);
    }

    @After
    public void tearDown() {
        // Closes only the driver made in setUp. Drivers created inside a test, such as fromFolder,
        // are closed by that test.
        driver.disconnect();
    }

    @Test
    public void createsAndDeletesDatabases() {
        assertEquals(dbName, driver.getDBInfo().getName());
        // Creates a second database whose name is the first one with a b suffix.
        assertTrue(driver.createDatabase(dbName + "b"));
        // from here on the instance works on the created database, and deleteDatabase drops it
        assertEquals(dbName + "b", driver.getDBInfo().getName());
        assertTrue(driver.deleteDatabase());
        try {
            driver.getDBInfo();
            fail();
        } catch (ArangoDBException e) {
            // getErrorNum returns a boxed Integer, so intValue is used for the comparison with an
            // int.
            assertEquals(1228, e.getErrorNum().intValue());
        }
    }

    @Test
    public void createsTruncatesAndIndexesCollections() {
        assertEquals("files", driver.createCollection("files").getName());
        List<String> fields = Arrays.asList("owner", "name");
        // The first call creates a unique hash index on owner and name. The identical second call
        // finds that index, so getIsNewlyCreated is false: ensuring an index is idempotent for
        // equal fields and options.
        assertTrue(driver.ensureHashIndexes("files", fields, new HashIndexOptions().unique(true)).getIsNewlyCreated());
        assertFalse(driver.ensureHashIndexes("files", fields, new HashIndexOptions().unique(true)).getIsNewlyCreated());
        assertEquals(IndexType.skiplist, driver.ensureSkipListIndexes("files", fields, new SkiplistIndexOptions()).getType());
        // fields.subList(1, 2) is just [name], the single field given to the fulltext index.
        assertEquals(IndexType.fulltext, driver.ensureFullTextIndexes("files", fields.subList(1, 2), new FulltextIndexOptions()).getType());
        // The geo index is on at, a field that no stored document has.
        assertEquals(IndexType.geo, driver.ensureGeoIndexes("files", Collections.singletonList("at"), new GeoIndexOptions()).getType());
        assertEquals(fields, driver.ensurePersistentIndexes("files", fields, new PersistentIndexOptions()).getFields());
        driver.insert("files", doc("f1"));
        // Empties the collection but keeps it: get then returns null for f1, and
        // collection("files") still reports the collection's info.
        driver.trancateCollection("files");
        // For a missing key, get returns null instead of throwing, here and in the later tests.
        assertNull(driver.get("files", "f1", BaseDocument.class));
        assertEquals("files", driver.collection("files").getInfo().getName());
    }

    @Test
    public void writesReadsAndDeletesADocument() {
        driver.createCollection("users");
        DocumentCreateEntity<BaseDocument> created = driver.insert("users", doc("u1", "name", "Dana", "age", 30));
        // The id joins the collection and the key with a slash: users/u1.
        assertEquals("users/u1", created.getId());
        assertEquals("Dana", created.getNew().getAttribute("name"));
        // update merges: what the patch leaves out stays
        assertEquals("Dana", driver.update("users", "u1", doc(null, "age", 31)).getNew().getAttribute("name"));
        // The number comes back as a Long, so the assertion expects 31L rather than the int 31
        // that was written.
        assertEquals(31L, driver.get("users", "u1", BaseDocument.class).getAttribute("age"));
        try {
            // Inserting an existing key must fail with an exception, not overwrite the document.
            driver.insert("users", doc("u1"));
            fail();
        } catch (ArangoDBException e) {
            assertEquals(1210, e.getErrorNum().intValue());
        }
        // delete returns the removed document through getOld, still holding age 31.
        DocumentDeleteEntity<BaseDocument> deleted = driver.delete("users", "u1", BaseDocument.class);
        assertEquals(31L, deleted.getOld().getAttribute("age"));
        assertNull(driver.get("users", "u1", BaseDocument.class));
    }

    @Test
    public void writesAndDeletesManyDocuments() {
        driver.createCollection("users");
        MultiDocumentEntity<DocumentCreateEntity<BaseDocument>> created =
                driver.insertMulti("users", Arrays.asList(doc("a", "n", 1), doc("b", "n", 2), doc("a")));
        assertEquals(2, created.getDocuments().size());
        assertEquals(1210, created.getErrors().iterator().next().getErrorNum());
        // updateMulti takes each key from its document. The collected new values of n keep the
        // input order: 11, then 12.
        assertEquals(Arrays.asList(11L, 12L), driver.updateMulti("users", Arrays.asList(doc("a", "n", 11), doc("b", "n", 12)))
                .getDocuments().stream().map(u -> u.getNew().getAttribute("n")).collect(Collectors.toList()));
        MultiDocumentEntity<DocumentDeleteEntity<BaseDocument>> deleted =
                driver.deleteMulti("users", Arrays.asList("a", "b", "c"), BaseDocument.class);
        assertEquals(2, deleted.getDocuments().size());
        assertEquals(1202, deleted.getErrors().iterator().next().getErrorNum());
        assertNull(driver.get("users", "b", BaseDocument.class));
    }

    @Test
    public void keepsAGraph() {
        // owns edges run from users to files. Neither collection is created beforehand, yet
        // vertices are inserted into both after createGraph, together with platform as an orphan
        // collection.
        EdgeDefinition owns = new EdgeDefinition().collection("owns").from("users").to("files");
        assertEquals("cloud", driver.createGraph("cloud", Collections.singletonList(owns),
                new GraphCreateOptions().orphanCollections("platform")).getName());
        assertEquals(Collections.singletonList("platform"), driver.getGraph("cloud").getInfo().getOrphanCollections());
        assertEquals("users/u1", driver.graphInsertVertex("users", doc("u1", "name", "Dana")).getId());
        driver.graphInsertVertex("files", doc("f1"));
        // The BaseEdgeDocument arguments are key, from and to. The endpoints are full ids that
        // match the vertices inserted just above.
        BaseEdgeDocument edge = new BaseEdgeDocument("e1", "users/u1", "files/f1");
        assertEquals("owns/e1", driver.graphInsertEdge("owns", edge).getId());
        // vertex updates keep the attributes set to null
        driver.graphUpdateVertex("users", "u1", doc(null, "name", null, "age", 3));
        BaseDocument user = driver.graphGetVertex("users", "u1", BaseDocument.class);
        // containsKey, not getAttribute, tells a kept null apart from a missing attribute.
        assertTrue(user.getProperties().containsKey("name"));
        assertEquals(3L, user.getAttribute("age"));
        // Only role is patched on the edge; the assertion after it reads the value back through
        // graphGetEdge.
        driver.graphUpdateEdge("owns", "e1", doc(null, "role", "owner"));
        assertEquals("owner", driver.graphGetEdge("owns", "e1", BaseEdgeDocument.class).getAttribute("role"));
        driver.graphDeleteEdge("owns", "e1");
        assertNull(driver.graphGetEdge("owns", "e1", BaseEdgeDocument.class));
        driver.graphDeleteVertex("users", "u1");
        // The deleted vertex is also gone from the plain collection, read here through get rather
        // than graphGetVertex.
        assertNull(driver.get("users", "u1", BaseDocument.class));
        driver.deleteGraph("cloud");
        try {
            driver.getGraph("cloud").getInfo();
            fail();
        } catch (ArangoDBException e) {
            assertEquals(1924, e.getErrorNum().intValue());
        }
    }

    @Test
    public void runsTemplatesAndQueries() throws Exception {
        driver.createCollection("users");
        // Three users aged 30, 40 and 20, inserted as a, b and c.
        driver.insertMulti("users", Arrays.asList(doc("a", "name", "Dana", "age", 30), doc("b", "name", "Avi", "age", 40),
                doc("c", "name", "Ron", "age", 20)));
        Map<String, Object> params = new HashMap<>();
        params.put("age", 25);
        // classpath template queries/users-older-than (a test resource)
        assertEquals(Arrays.asList("Avi", "Dana"), driver.execute("users-older-than", params, String.class).asListRemaining());
        assertEquals(Collections.singletonList("Ron"),
                driver.executeQuery("FOR u IN users FILTER u.age < @age RETURN u.name", params, String.class).asListRemaining());
        File dir = folder.newFolder("queries");
        // This folder template returns keys rather than names, so a result of b tells it apart
        // from the classpath template of the same name.
        Files.write(new File(dir, "users-older-than").toPath(), "FOR u IN users\nFILTER u.age > @age\nRETURN u._key".getBytes());
        // A second driver on the same database that reads templates from the folder. With age 35,
        // only b (Avi, 40) passes.
        ArangoDBDriver fromFolder = connect(dir.getPath());
        assertEquals(Collections.singletonList("b"), fromFolder.execute("users-older-than", Collections.singletonMap("age", 35), String.class).asListRemaining());
        // tearDown closes only the setUp driver, so this one is closed here.
        fromFolder.disconnect();
    }
}
