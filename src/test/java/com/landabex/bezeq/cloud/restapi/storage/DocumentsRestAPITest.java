/*
 * Drives the documents and folders routes of the storage service as a logged-in user and checks
 * both the replies and the stored documents and edges that StorageServices.docs exposes. Folders
 * are documents in collections and files in files; containment is a containsA edge from the parent
 * collection's id to the child's id, so parents finds a document's parents by reading those edges.
 * One service is shared by every test, so file names must differ across tests for upload to find
 * the right key.
 */
package com.landabex.bezeq.cloud.restapi.storage;

import static com.landabex.bezeq.cloud.restapi.storage.StorageServices.USER;
import static org.junit.Assert.*;

import com.landabex.bezeq.cloud.library.dataapi.operations.BaseDBOprtations;

import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.ClassRule;
import org.junit.Test;

/** The documents and folders routes of the storage service, as a logged-in client calls them. */
public class DocumentsRestAPITest {

    @ClassRule
    public static StorageServices storage = new StorageServices();

    /**
     * Key of the user's root Documents folder, derived from the user.
     */
    static final String ROOT = BaseDBOprtations.generateHash("Documents_" + USER);

    @Test
    public void listsRootAndFolderSorted() throws Exception {
        String sub = folder("Browse", ROOT, new JsonArray(), new JsonArray());
        // A null collection key puts the files at the root. Names are uploaded in reverse order so
        // that the listing's sort is what puts them in order.
        storage.upload(null, "browse2.pdf", "browse1.pdf");
        storage.upload(sub, "inner2.pdf", "inner1.pdf");

        JsonObject root = data(storage.get("/api/storage/documents/name")).getJsonObject("documents");
        assertEquals(ROOT, root.getString("key"));
        assertTrue(names(root.getJsonArray("folders")).contains("Browse"));
        List<String> files = names(root.getJsonArray("files"));
        // Other tests add files at the root too, so only the relative order of these two is
        // checked.
        assertTrue(files.indexOf("browse1.pdf") >= 0 && files.indexOf("browse1.pdf") < files.indexOf("browse2.pdf"));

        JsonObject inner = data(storage.get("/api/storage/documents/folder/" + sub + "/name")).getJsonObject("documents");
        assertEquals("Browse", inner.getString("name"));
        // Browse holds only these two files, so the whole list is compared.
        assertEquals(Arrays.asList("inner1.pdf", "inner2.pdf"), names(inner.getJsonArray("files")));
        assertEquals(0, inner.getJsonArray("folders").size());
    }

    @Test
    public void createsFolderAndMovesTheSelectionIntoIt() throws Exception {
        String old = folder("Old", ROOT, new JsonArray(), new JsonArray());
        String file = upload(null, "chosen.pdf");
        String made = folder("Made", ROOT, new JsonArray().add(file), new JsonArray().add(old));
        // parents returns the sorted _from ids of the containsA edges that point at an id.
        assertEquals(Arrays.asList("collections/" + ROOT), parents("collections/" + made));
        // The selected file leaves the root: its only parent is now Made.
        assertEquals(Arrays.asList("collections/" + made), parents("files/" + file));
        assertEquals(Arrays.asList("collections/" + made), parents("collections/" + old));

        String gone = folder("Gone", ROOT, new JsonArray(), new JsonArray());
        send(HttpMethod.DELETE, "/api/storage/documents/folder/" + gone, null);
        // A selection that names a deleted folder makes creation fail with status 500 in the body.
        JsonObject failed = storage.post("/api/storage/documents/folder", new JsonObject().put("folderName", "Late")
                .put("parentKey", ROOT).put("selectedCollections", new JsonArray().add(gone))).bodyAsJsonObject();
        assertEquals(500, (int) failed.getInteger("status"));
    }

    @Test
    public void movesItemsOnlyUnderTheNewParent() throws Exception {
        String to = folder("To", ROOT, new JsonArray(), new JsonArray());
        String moved = folder("Moved", ROOT, new JsonArray(), new JsonArray());
        String file = upload(ROOT, "moved.jpg");
        // The album gives the file a second parent collection.
        String album = album(file);

        // Moving replaces only the file's folder parent (ROOT to To); its album edge stays, and
        // ids sorts both for comparison.
        send(HttpMethod.PUT, "/api/storage/documents/move/file/" + file + "/" + to, new JsonObject());
        assertEquals(ids(album, to), parents("files/" + file));
        JsonObject reply = send(HttpMethod.PUT, "/api/storage/documents/move/folder/" + moved + "/" + to, new JsonObject());
        assertEquals(moved, reply.getJsonObject("collection").getString("key"));
        assertEquals(Arrays.asList("collections/" + to), parents("collections/" + moved));

        send(HttpMethod.PUT, "/api/storage/documents/move", new JsonObject().put("moveToKey", ROOT)
                .put("selectedFiles", new JsonArray().add(file)).put("selectedCollections", new JsonArray().add(moved)));
        // The bulk move puts the file back under ROOT, still in its album.
        assertEquals(ids(ROOT, album), parents("files/" + file));
        assertEquals(Arrays.asList("collections/" + ROOT), parents("collections/" + moved));

        String gone = folder("Gone", ROOT, new JsonArray(), new JsonArray());
        send(HttpMethod.DELETE, "/api/storage/documents/folder/" + gone, null);
        JsonObject lost = new JsonObject().put("moveToKey", gone).put("selectedCollections", new JsonArray()
                .add(folder("Lost", ROOT, new JsonArray(), new JsonArray())));
        // reply is used here because send would assert status 200; moving into a deleted folder
        // gives 500.
        assertEquals(500, (int) reply(HttpMethod.PUT, "/api/storage/documents/move", lost).getInteger("status"));
    }

    @Test
    public void storesAndReturnsUpdates() throws Exception {
        String folder = folder("Named", ROOT, new JsonArray(), new JsonArray());
        String file = upload(null, "named.pdf");
        JsonObject name = new JsonObject().put("params", new JsonObject().put("name", "Renamed"));

        assertEquals("Renamed", send(HttpMethod.PUT, "/api/storage/documents/folder/" + folder, name)
                .getJsonObject("collection").getString("name"));
        assertEquals("Renamed", send(HttpMethod.PUT, "/api/storage/documents/file/" + file, name)
                .getJsonObject("file").getString("name"));
        name.getJsonObject("params").put("name", "Again");
        // The plain collection route renames a folder as well.
        assertEquals("Again", send(HttpMethod.PUT, "/api/storage/collection/" + folder, name)
                .getJsonObject("collection").getString("name"));
        send(HttpMethod.PUT, "/api/storage/documents/update", new JsonObject().put("params", new JsonObject()
                .put("description", "both")).put("fileKeys", new JsonArray().add(file))
                .put("collectionKeys", new JsonArray().add(folder)));

        // The stored documents keep the last name and get the bulk description alongside it.
        assertEquals("Again", doc("collections", folder).get("name"));
        assertEquals("both", doc("collections", folder).get("description"));
        assertEquals("Renamed", doc("files", file).get("name"));
        assertEquals("both", doc("files", file).get("description"));
    }

    @Test
    public void deletesItemsTheirEdgesAndStoredObjects() throws Exception {
        String file = upload(ROOT, "alone.jpg");
        String top = folder("Top", ROOT, new JsonArray(), new JsonArray());
        String below = folder("Below", top, new JsonArray(), new JsonArray());
        // deep.jpg sits two folders down, under Top and Below.
        String photo = upload(below, "deep.jpg");
        album(photo);
        String bulk = folder("Bulk", ROOT, new JsonArray(), new JsonArray());
        String bulkFile = upload(bulk, "bulk.pdf");
        String loose = upload(null, "loose.pdf");
        List<String> objects = new ArrayList<>();
        // Each non-null value in a file's ddn map is an object id in the store; the four files
        // give eight in total.
        for (String key : Arrays.asList(file, photo, bulkFile, loose)) {
            ((Map<?, ?>) doc("files", key).get("ddn")).values().stream().filter(v -> v != null).forEach(v -> objects.add(v.toString()));
        }
        assertEquals(8, objects.size());

        JsonObject reply = send(HttpMethod.DELETE, "/api/storage/documents/file/" + file, null);
        assertEquals("alone.jpg", reply.getJsonObject("file").getString("name"));
        // Deleting Top must also remove Below and deep.jpg, as the loop below checks.
        reply = send(HttpMethod.DELETE, "/api/storage/documents/folder/" + top, null);
        assertEquals("Top", reply.getJsonObject("collection").getString("name"));
        JsonObject selection = new JsonObject().put("fileKeys", new JsonArray().add(loose))
                .put("collectionKeys", new JsonArray().add(bulk));
        send(HttpMethod.POST, "/api/storage/documents/delete", selection);
        // Repeating the same bulk delete gives status 500.
        assertEquals(500, (int) reply(HttpMethod.POST, "/api/storage/documents/delete", selection).getInteger("status"));

        // Each deleted item must be gone from its collection and from every containsA and ownsA
        // edge, in either direction.
        for (String id : Arrays.asList("files/" + file, "collections/" + top, "collections/" + below, "files/" + photo,
                "collections/" + bulk, "files/" + bulkFile, "files/" + loose)) {
            assertNull(id, doc(id.split("/")[0], id.split("/")[1]));
            for (String edges : Arrays.asList("containsA", "ownsA")) {
                assertTrue(id, storage.docs(edges).stream().noneMatch(e -> id.equals(e.get("_to")) || id.equals(e.get("_from"))));
            }
        }
        // Objects may be removed after the reply is sent, so each id is polled up to 50 times at
        // 100 ms, about five seconds, until it returns 404.
        for (String oid : objects) {
            for (int i = 0; i < 50 && status(oid) != 404; i++) {
                Thread.sleep(100);
            }
            assertEquals(oid, 404, status(oid));
        }
    }

    /**
     * Puts the whole encoded reply into the failure message when the body status is not 200, then
     * returns data.
     */
    static JsonObject data(JsonObject reply) {
        assertEquals(reply.encode(), 200, (int) reply.getInteger("status"));
        return reply.getJsonObject("data");
    }

    static JsonObject send(HttpMethod method, String path, JsonObject data) {
        return data(reply(method, path, data));
    }

    /**
     * Wraps data as {"data": ...} with a 10 second timeout and returns the body without checking
     * its status.
     */
    static JsonObject reply(HttpMethod method, String path, JsonObject data) {
        return storage.request(method, path).timeout(10000).rxSendJsonObject(new JsonObject().put("data", data))
                .toBlocking().value().bodyAsJsonObject();
    }

    /**
     * Returns the new folder's key; the selected files and folders are moved into it.
     */
    static String folder(String name, String parentKey, JsonArray files, JsonArray folders) {
        return data(storage.post("/api/storage/documents/folder", new JsonObject().put("folderName", name)
                .put("parentKey", parentKey).put("selectedFiles", files).put("selectedCollections", folders))
                .bodyAsJsonObject()).getJsonObject("folder").getString("key");
    }

    /**
     * Each album is named "Album"; returns the key of the album's collection.
     */
    static String album(String photo) {
        return data(storage.post("/api/storage/gallery/albums", new JsonObject().put("albumName", "Album")
                .put("selectedPhotos", new JsonArray().add(photo))).bodyAsJsonObject())
                .getJsonObject("album").getJsonObject("collection").getString("key");
    }

    /**
     * Finds the new file's key by name, so a name reused by another test may return that test's
     * file.
     */
    static String upload(String collectionKey, String name) throws Exception {
        data(storage.upload(collectionKey, name));
        return storage.docs("files").stream().filter(f -> name.equals(f.get("name"))).findFirst().get().get("_key")
                .toString();
    }

    static List<String> names(JsonArray items) {
        return items.stream().map(i -> ((JsonObject) i).getString("name")).collect(Collectors.toList());
    }

    /**
     * Sorted to match the order that parents returns.
     */
    static List<String> ids(String... keys) {
        return Arrays.stream(keys).map(k -> "collections/" + k).sorted().collect(Collectors.toList());
    }

    static List<String> parents(String id) {
        return storage.docs("containsA").stream().filter(e -> id.equals(e.get("_to"))).map(e -> e.get("_from").toString())
                .sorted().collect(Collectors.toList());
    }

    /**
     * Returns null when no document has the key.
     */
    static Map<String, Object> doc(String collection, String key) {
        return storage.docs(collection).stream().filter(d -> key.equals(d.get("_key"))).findFirst().orElse(null);
    }

    /**
     * Asks the object store directly for the object and returns the HTTP status, which is 404 once
     * it has been removed.
     */
    static int status(String oid) {
        return storage.client.get(storage.storePort, "127.0.0.1", "/cmd/get").putHeader("x-ddn-oid", oid).rxSend()
                .toBlocking().value().statusCode();
    }
}
