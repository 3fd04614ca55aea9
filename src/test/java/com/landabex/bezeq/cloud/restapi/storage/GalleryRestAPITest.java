/*
 * Drives the gallery routes over HTTP against services that the shared StorageServices rule starts
 * once for the class, uploading photos as the rule's logged-in user and checking both the JSON
 * answers and the stored documents. Each test uploads files with its own names, because
 * storage.file finds a document by name and every test here shares one store. Calls go through
 * send, which asserts status 200 and unwraps data, or through answer when a failure status is
 * expected. join and AuthRestAPITest.registerAndLogin add second users with their own tokens. The
 * places and people test writes documents straight into the database.
 */
package com.landabex.bezeq.cloud.restapi.storage;

import static org.junit.Assert.*;

import com.landabex.bezeq.cloud.restapi.auth.AuthRestAPITest;
import com.landabex.bezeq.stubs.database.Database;

import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava.core.buffer.Buffer;
import io.vertx.rxjava.ext.web.client.HttpRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The gallery's photo, album, shared album, place and people routes, called by a logged-in client on photos
 * it uploads.
 */
public class GalleryRestAPITest {

    /**
     * A class rule, so the services, client, user and token are made once and shared by every test
     * here; no test should rely on which others ran before it.
     */
    @ClassRule
    public static StorageServices storage = new StorageServices();

    @Test
    public void readsAndUpdatesAPhoto() throws Exception {
        // The upload's stored document gives the _key that the photo routes take in their path.
        String key = upload("read.jpg").getString("_key");
        assertEquals("read.jpg", send(HttpMethod.GET, "/api/storage/gallery/photo/" + key, null).getJsonObject("photo").getString("name"));
        JsonObject params = new JsonObject().put("description", "Sea").put("favorite", true);
        // The PUT wraps the changed fields under params and answers with the updated document
        // under file; the later GET shows the change was stored and not only echoed back.
        JsonObject file = send(HttpMethod.PUT, "/api/storage/gallery/photo/" + key, new JsonObject().put("params", params)).getJsonObject("file");
        assertEquals("Sea", file.getString("description"));
        JsonObject read = send(HttpMethod.GET, "/api/storage/gallery/photo/" + key, null).getJsonObject("photo");
        assertEquals("Sea", read.getString("description"));
        assertTrue(read.getBoolean("favorite"));
    }

    @Test
    public void deletedPhotosLeaveNeitherDocumentsNorObjects() throws Exception {
        // One image and one video, so each kind passes through one of the two delete routes: the
        // single DELETE by original object id and the batch POST with a photoObjId list.
        JsonObject one = upload("gone1.jpg"), two = upload("gone2.mp4");
        // A second registered user with its own token tries each delete first; both calls are
        // answered with status 500 and both files are still found afterwards.
        String other = AuthRestAPITest.registerAndLogin(storage.client, storage.services.port("auth"), "300000014",
                "other@example.com", "secret").getString("jwtToken");
        assertEquals(500, (int) answer(other, HttpMethod.DELETE, "/api/photos/" + one.getJsonObject("ddn").getString("originalId"),
                null).getInteger("status"));
        assertEquals(500, (int) answer(other, HttpMethod.POST, "/api/storage/gallery/photos", new JsonObject().put("photoObjId",
                new JsonArray().add(two.getJsonObject("ddn").getString("originalId")))).getInteger("status"));
        assertNotNull(storage.file("gone1.jpg"));
        assertNotNull(storage.file("gone2.mp4"));
        // The owner now deletes by the same ids; send asserts that each call answers 200.
        send(HttpMethod.DELETE, "/api/photos/" + one.getJsonObject("ddn").getString("originalId"), null);
        send(HttpMethod.POST, "/api/storage/gallery/photos", new JsonObject().put("photoObjId",
                new JsonArray().add(two.getJsonObject("ddn").getString("originalId"))));
        for (JsonObject photo : Arrays.asList(one, two)) {
            // Graph documents refer to a file by the handle "files/<_key>", so that handle is
            // compared with the files collection's _id and with the _to of the ownsA and containsA
            // edges.
            String id = "files/" + photo.getString("_key");
            assertTrue(storage.docs("files").stream().noneMatch(f -> id.equals(f.get("_id"))));
            assertTrue(storage.docs("ownsA").stream().noneMatch(e -> id.equals(e.get("_to"))));
            assertTrue(storage.docs("containsA").stream().noneMatch(e -> id.equals(e.get("_to"))));
            // Every object id in the ddn map, the original and any derived copies, must be set and
            // must then be unknown to the object store, whose /cmd/exists route answers 404 for
            // that x-ddn-oid.
            for (Object oid : photo.getJsonObject("ddn").getMap().values()) {
                assertNotNull(oid);
                assertEquals(oid + " of " + id, 404, storage.client.get(storage.storePort, "127.0.0.1", "/cmd/exists")
                        .putHeader("x-ddn-oid", (String) oid).rxSend().toBlocking().value().statusCode());
            }
        }
    }

    @Test
    public void albumLifeCycle() throws Exception {
        // Two photos: the first goes in when the album is made, the second is added later through
        // the photos/add route.
        String first = upload("album1.jpg").getString("_key"), second = upload("album2.jpg").getString("_key");
        // The answer nests the new collection, with its key, and its children files;
        // photosLocations becomes the album's location list, read back below as ["Eilat"].
        JsonObject made = send(HttpMethod.POST, "/api/storage/gallery/albums", new JsonObject().put("albumName", "Trip")
                .put("selectedPhotos", new JsonArray().add(first)).put("photosLocations", new JsonArray().add("Eilat")))
                .getJsonObject("album");
        String album = made.getJsonObject("collection").getString("key");
        assertEquals(Arrays.asList(first), keys(made.getJsonObject("children").getJsonArray("files")));
        assertEquals(Arrays.asList(album), keys(send(HttpMethod.GET, "/api/storage/albums", null).getJsonArray("albums")));

        // The rename and the add both happen before one GET, so a single read checks the name, the
        // location and both files together.
        send(HttpMethod.PUT, "/api/storage/gallery/album/" + album, new JsonObject().put("params", new JsonObject().put("name", "Eilat trip")));
        send(HttpMethod.PUT, "/api/storage/gallery/albums/" + album + "/photos/add", new JsonObject().put("photos", new JsonArray().add(second)));
        JsonObject read = send(HttpMethod.GET, "/api/storage/gallery/album/" + album, null).getJsonObject("album");
        assertEquals("Eilat trip", read.getString("name"));
        assertEquals(Arrays.asList("Eilat"), read.getJsonArray("location").getList());
        // Compared as sorted sets, so the order of the album's files is not checked.
        assertEquals(set(first, second), new TreeSet<>(keys(read.getJsonArray("files"))));

        // After the delete the album leaves the list and its GET answers with no album field, yet
        // the photo that was in it still reads back by name.
        send(HttpMethod.DELETE, "/api/storage/gallery/album/" + album, null);
        assertEquals(0, send(HttpMethod.GET, "/api/storage/albums", null).getJsonArray("albums").size());
        assertFalse(send(HttpMethod.GET, "/api/storage/gallery/album/" + album, null).containsKey("album"));
        assertEquals("album1.jpg", send(HttpMethod.GET, "/api/storage/gallery/photo/" + first, null).getJsonObject("photo").getString("name"));
    }

    @Test
    public void albumsSharedWithAndByTheUser() throws Exception {
        // The logged-in user's customer id is read from its users document, so the member below
        // joins that same customer.
        String cloud = (String) storage.docs("users").stream().filter(u -> StorageServices.USER.equals(u.get("_key")))
                .findFirst().get().get("bezeqCustomerId");
        // join registers and logs in a second user tied to this customer; its token gives the
        // member's view.
        String member = join("300000012", cloud);
        String photo = upload("shared.jpg").getString("_key");
        String mine = send(HttpMethod.POST, "/api/storage/gallery/albums", new JsonObject().put("albumName", "Family")
                .put("selectedPhotos", new JsonArray().add(photo))).getJsonObject("album").getJsonObject("collection").getString("key");
        // Kept holds no photos and is never shared, so it shows that sharing one album exposes
        // only that album.
        String kept = send(HttpMethod.POST, "/api/storage/gallery/albums", new JsonObject().put("albumName", "Kept"))
                .getJsonObject("album").getJsonObject("collection").getString("key");
        // Shares only the Family album, with FAMILY_VIEW as both its type and its permission.
        send(HttpMethod.POST, "/api/storage/share", new JsonObject().put("share", new JsonObject().put("type", "FAMILY_VIEW")
                .put("permission", "FAMILY_VIEW").put("collections", new JsonArray().add(mine))));

        // The shared list is seen from the receiving side: the member lists the album while the
        // owner's own shared list stays empty.
        assertEquals(Arrays.asList(mine), keys(send(member, HttpMethod.GET, "/api/storage/albums/shared", null).getJsonArray("albums")));
        assertEquals(0, send(HttpMethod.GET, "/api/storage/albums/shared", null).getJsonArray("albums").size());
        // The shares/name route lists the album for both the owner and the member.
        for (String token : Arrays.asList(storage.token, member)) {
            assertEquals(Arrays.asList(mine), keys(send(token, HttpMethod.GET, "/api/storage/gallery/shares/name", null)
                    .getJsonObject("shares").getJsonArray("albums")));
        }
        // The member can open the shared album and sees its one photo, but gets no album field for
        // the unshared one.
        assertEquals(Arrays.asList(photo), keys(send(member, HttpMethod.GET, "/api/storage/gallery/album/" + mine, null)
                .getJsonObject("album").getJsonArray("files")));
        assertFalse(send(member, HttpMethod.GET, "/api/storage/gallery/album/" + kept, null).containsKey("album"));
    }

    @Test
    public void placesAndPeopleOfThePhotos() throws Exception {
        // beach gets its place names through the ext field of an update, while park's place and
        // both face tags are written straight into the database below.
        String beach = upload("beach.jpg").getString("_key"), park = upload("park.jpg").getString("_key");
        send(HttpMethod.PUT, "/api/storage/gallery/photo/" + beach, new JsonObject().put("params", new JsonObject()
                .put("ext", new JsonObject().put("places", new JsonArray().add("Haifa").add("Carmel")))));
        // The places, faces and taggedIn documents go into the bcloud database directly, not
        // through a route, inside a block locked on the store object.
        synchronized (storage.services.db.server.store) {
            Database db = storage.services.db.server.store.db("bcloud");
            // places and faces are made by collectionOrCreate if missing; taggedIn is fetched with
            // plain collection.
            db.collectionOrCreate("places", false).insert(new JsonObject().put("_key", "haifa").put("name", "Haifa").getMap());
            db.collectionOrCreate("faces", false).insert(new JsonObject().put("_key", "dana").put("name", "Dana").getMap());
            // Each pair becomes an edge from a place or face document to a photo: Haifa tags park,
            // Dana tags beach and park.
            for (String[] tag : new String[][] {{"places/haifa", park}, {"faces/dana", beach}, {"faces/dana", park}}) {
                db.collection("taggedIn").insert(new JsonObject().put("_from", tag[0]).put("_to", "files/" + tag[1]).getMap());
            }
        }
        // Haifa comes from both sources and merges to beach and park, while Carmel comes only from
        // beach's ext; the test expects Carmel at index 0 and Haifa at index 1, so the route's
        // order is checked too.
        JsonArray places = send(HttpMethod.GET, "/api/storage/gallery/places", null).getJsonArray("places");
        assertEquals(2, places.size());
        assertEquals(set(beach), photos(places.getJsonObject(0), "Carmel"));
        assertEquals(set(beach, park), photos(places.getJsonObject(1), "Haifa"));
        // One person, Dana, holding both tagged photos.
        JsonArray people = send(HttpMethod.GET, "/api/storage/gallery/people", null).getJsonArray("people");
        assertEquals(1, people.size());
        assertEquals(set(beach, park), photos(people.getJsonObject(0), "Dana"));
    }

    /** Uploads a photo (or video) and returns its stored document. */
    private static JsonObject upload(String name) throws Exception {
        // Null is passed where StorageRestAPITest passes a folder key, so the file is uploaded
        // with no chosen folder; the document is then found by its name.
        storage.upload(null, name);
        return storage.file(name);
    }

    private static JsonObject send(HttpMethod method, String path, JsonObject data) {
        // Uses the token of the rule's logged-in user.
        return send(storage.token, method, path, data);
    }

    /** The answer's data, once its status is 200. */
    private static JsonObject send(String token, HttpMethod method, String path, JsonObject data) {
        JsonObject answer = answer(token, method, path, data);
        // The whole encoded answer is the failure message, so a non-200 reply shows exactly what
        // came back.
        assertEquals(answer.encode(), 200, (int) answer.getInteger("status"));
        return answer.getJsonObject("data");
    }

    /** The whole answer of a call. */
    private static JsonObject answer(String token, HttpMethod method, String path, JsonObject data) {
        HttpRequest<Buffer> request = storage.client.request(method, storage.port, "127.0.0.1", path)
                .putHeader("Authorization", "Bearer " + token);
        // With no data the request has no body; otherwise the data is wrapped under an outer data
        // field. The call blocks until the reply arrives and parses its body as JSON.
        return (data == null ? request.rxSend() : request.rxSendJsonObject(new JsonObject().put("data", data)))
                .toBlocking().value().bodyAsJsonObject();
    }

    /** Registers a user who joins the customer's cloud through the auth service and returns its token. */
    private static String join(String id, String customer) {
        int auth = storage.services.port("auth");
        JsonObject user = new JsonObject().put("email", id + "@example.com").put("password", "secret")
                .put("bezeqIdNumber", id).put("bezeqCustomerId", customer).put("isParent", false);
        // The same user object is sent first to register and then to log in; the register reply is
        // not checked.
        storage.client.post(auth, "127.0.0.1", "/auth/register").rxSendJsonObject(new JsonObject().put("data", user))
                .toBlocking().value();
        // The token is read from data.user.jwtToken of the login reply.
        return storage.client.post(auth, "127.0.0.1", "/auth/login").rxSendJsonObject(new JsonObject().put("data", user))
                .toBlocking().value().bodyAsJsonObject().getJsonObject("data").getJsonObject("user").getString("jwtToken");
    }

    /**
     * Keys come out in the array's order; callers that don't fix the order wrap them in a set.
     */
    private static List<String> keys(JsonArray items) {
        return items.stream().map(i -> key((JsonObject) i)).collect(Collectors.toList());
    }

    /** The key, as "_key" or (inside a collection's content) "key". */
    private static String key(JsonObject item) {
        // Falls back to "key" when "_key" is absent, and gives null when neither is set.
        return item.getString("_key", item.getString("key"));
    }

    private static Set<Object> photos(JsonObject item, String name) {
        // Checks the entry's name before taking its photos, then returns them as a sorted set so
        // that their order is ignored.
        assertEquals(name, item.getString("name"));
        return new TreeSet<Object>(item.getJsonArray("photos").getList());
    }

    /**
     * A sorted set built from the arguments, to compare with photos and keys regardless of order.
     */
    private static Set<Object> set(Object... items) {
        return new TreeSet<>(Arrays.asList(items));
    }
}
