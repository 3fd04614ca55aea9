/*
 * Checks ArangoDBDriverAsync against the database server held by the class rule db, in a fresh
 * database per test. setUp creates a uniquely named database in db's store and connects driver to
 * it, and tearDown disconnects it. Each test blocks on the driver's futures with get(). A failed
 * call surfaces as an ExecutionException whose cause is an ArangoDBException, and errorNum reads
 * the server's error number from it.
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
import java.util.List;
import java.util.concurrent.ExecutionException;

import static com.landabex.bezeq.arangodb.driver.ArangoDBDriverTest.doc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The async driver wrapper's jobs, over VelocyStream to the database stand-in. */
public class ArangoDBDriverAsyncTest {

    /**
     * Shared by every test in the class; it supplies the port and the store that each test's
     * database is created in.
     */
    @ClassRule
    public static DatabaseStandIn db = new DatabaseStandIn();

    /**
     * Gives runsTemplatesAndQueries a query folder that JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String dbName;
    private ArangoDBDriverAsync driver;

    /**
     * Connects a new driver to this test's database. With a null queriesPath, execute still finds
     * a "users-older-than" template; with a folder path, it uses the file of that name in the
     * folder.
     */
    private ArangoDBDriverAsync connect(String queriesPath) {
        ArangoDBDriverAsync d = new ArangoDBDriverAsync();
        d.setHost("127.0.0.1");
        d.setPort(db.port);
        d.setDbName(dbName);
        d.setGraphName("none");
        d.setUsername("root");
        d.setPassword("secret");
        d.setQueriesPath(queriesPath);
        d.connect();
        return d;
    }

    /**
     * Assumes the future failed with an ArangoDBException cause; any other cause throws
     * ClassCastException and fails the test.
     */
    private static int errorNum(ExecutionException e) {
        return ((ArangoDBException) e.getCause()).getErrorNum();
    }

    @Before
    public void setUp() {
        // nanoTime gives each test its own database name, so documents from one test do not show
        // up in another.
        dbName = "async" + System.nanoTime();
        db.server.store.createDatabase(dbName);
        driver = connect(null);
    }

    @After
    public void tearDown() {
        driver.disconnect();
    }

    @Test
    public void createsAndDeletesDatabases() throws Exception {
        assertTrue(driver.createDatabase(dbName + "b").get());
        // deleteDatabase takes no name; the second call below must fail because the database it
        // targets is already gone.
        assertTrue(driver.deleteDatabase().get());
        try {
            driver.deleteDatabase().get();
            fail();
        } catch (ExecutionException e) {
            // This is the error number the server gives when the database to delete no longer
            // exists.
            assertEquals(1228, errorNum(e));
        }
    }

    @Test
    public void createsTruncatesAndIndexesCollections() throws Exception {
        assertEquals("files", driver.createCollection("files").get().getName());
        List<String> fields = Arrays.asList("owner", "name");
        assertEquals(IndexType.hash, driver.ensureHashIndexes("files", fields, new HashIndexOptions()).get().getType());
        assertEquals(IndexType.skiplist, driver.ensureSkipListIndexes("files", fields, new SkiplistIndexOptions()).get().getType());
        // subList(1, 2) leaves only "name", so the full-text index gets a single field.
        assertEquals(IndexType.fulltext, driver.ensureFullTextIndexes("files", fields.subList(1, 2), new FulltextIndexOptions()).get().getType());
        assertEquals(IndexType.geo, driver.ensureGeoIndexes("files", Collections.singletonList("at"), new GeoIndexOptions()).get().getType());
        // Unlike the four indexes above, this one is checked by its field list, not its type.
        assertEquals(fields, driver.ensurePersistentIndexes("files", fields, new PersistentIndexOptions()).get().getFields());
        driver.insert("files", doc("f1")).get();
        driver.trancateCollection("files").get();
        // After truncation, the missing document comes back as null, not as a failed future.
        assertNull(driver.get("files", "f1", BaseDocument.class).get());
        assertEquals("files", driver.collection("files").getInfo().get().getName());
    }

    @Test
    public void writesReadsAndDeletesDocuments() throws Exception {
        driver.createCollection("users").get();
        DocumentCreateEntity<BaseDocument> created = driver.insert("users", doc("u1", "name", "Dana", "age", 30)).get();
        assertEquals("Dana", created.getNew().getAttribute("name"));
        // The patch carries only age, yet name survives, so update merges into the stored
        // document.
        assertEquals("Dana", driver.update("users", "u1", doc(null, "age", 31)).get().getNew().getAttribute("name"));
        // The stored number comes back as a Long, hence 31L.
        assertEquals(31L, driver.get("users", "u1", BaseDocument.class).get().getAttribute("age"));
        // delete answers with the old document.
        assertEquals(31L, driver.delete("users", "u1", BaseDocument.class).get().getOld().getAttribute("age"));
        // The third document repeats key "a". insertMulti stores the other two and reports that
        // one as an error, here 1210, instead of failing the whole future.
        MultiDocumentEntity<DocumentCreateEntity<BaseDocument>> many =
                driver.insertMulti("users", Arrays.asList(doc("a", "n", 1), doc("b", "n", 2), doc("a"))).get();
        assertEquals(1210, many.getErrors().iterator().next().getErrorNum());
        assertEquals(12L, driver.updateMulti("users", Arrays.asList(doc("b", "n", 12))).get()
                .getDocuments().iterator().next().getNew().getAttribute("n"));
        // u1 was already deleted above, so two deletions succeed and u1 comes back as the single
        // error, 1202.
        MultiDocumentEntity<DocumentDeleteEntity<BaseDocument>> deleted =
                driver.deleteMulti("users", Arrays.asList("a", "b", "u1"), BaseDocument.class).get();
        assertEquals(2, deleted.getDocuments().size());
        assertEquals(1202, deleted.getErrors().iterator().next().getErrorNum());
    }

    @Test
    public void keepsAGraph() throws Exception {
        EdgeDefinition owns = new EdgeDefinition().collection("owns").from("users").to("files");
        assertEquals("cloud", driver.createGraph("cloud", Collections.singletonList(owns), new GraphCreateOptions()).get().getName());
        assertEquals(1, driver.getGraph("cloud").getInfo().get().getEdgeDefinitions().size());
        driver.graphInsertVertex("users", doc("u1", "name", "Dana")).get();
        driver.graphInsertVertex("files", doc("f1")).get();
        // An edge id is its collection name and key joined by a slash.
        assertEquals("owns/e1", driver.graphInsertEdge("owns", new BaseEdgeDocument("e1", "users/u1", "files/f1")).get().getId());
        driver.graphUpdateVertex("users", "u1", doc(null, "name", null)).get();
        // Setting name to null leaves the attribute present, so the vertex update stores the null
        // rather than removing it.
        assertTrue(driver.graphGetVertex("users", "u1", BaseDocument.class).get().getProperties().containsKey("name"));
        driver.graphUpdateEdge("owns", "e1", doc(null, "role", "owner")).get();
        assertEquals("owner", driver.graphGetEdge("owns", "e1", BaseEdgeDocument.class).get().getAttribute("role"));
        driver.graphDeleteEdge("owns", "e1").get();
        driver.graphDeleteVertex("users", "u1").get();
        // Removing the vertex through the graph also removes it from the plain users collection.
        assertNull(driver.get("users", "u1", BaseDocument.class).get());
        driver.deleteGraph("cloud").get();
        try {
            driver.getGraph("cloud").getInfo().get();
            fail();
        } catch (ExecutionException e) {
            // This is the error number the server gives for a graph that no longer exists.
            assertEquals(1924, errorNum(e));
        }
    }

    @Test
    public void runsTemplatesAndQueries() throws Exception {
        driver.createCollection("users").get();
        driver.insertMulti("users", Arrays.asList(doc("a", "name", "Dana", "age", 30), doc("b", "name", "Avi", "age", 40))).get();
        // Both users are over 25; the expected list puts b's name first, which is the order this
        // template returns.
        assertEquals(Arrays.asList("Avi", "Dana"),
                driver.execute("users-older-than", Collections.singletonMap("age", 25), String.class).get().asListRemaining());
        // executeQuery runs raw AQL with bind parameters instead of a named template; only a is
        // under 35.
        assertEquals(Collections.singletonList("Dana"), driver.executeQuery("FOR u IN users FILTER u.age < @age RETURN u.name",
                Collections.singletonMap("age", 35), String.class).get().asListRemaining());
        File dir = folder.newFolder("queries");
        // This template returns keys and filters on age above 35, so only b matches.
        Files.write(new File(dir, "users-older-than").toPath(), "FOR u IN users\nFILTER u.age > @age\nRETURN u._key".getBytes());
        ArangoDBDriverAsync fromFolder = connect(dir.getPath());
        assertEquals(Collections.singletonList("b"),
                fromFolder.execute("users-older-than", Collections.singletonMap("age", 35), String.class).get().asListRemaining());
        // tearDown only disconnects driver, so this second connection is closed here.
        fromFolder.disconnect();
    }
}
