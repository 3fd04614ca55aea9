package com.landabex.bezeq.cloud.restapi.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.landabex.bezeq.cloud.library.dataapi.operations.BaseDBOprtations;
import com.landabex.bezeq.stubs.database.Database;

import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava.core.buffer.Buffer;
import io.vertx.rxjava.ext.web.client.HttpRequest;
import io.vertx.rxjava.ext.web.multipart.MultipartForm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Shares, public share links, uploads to a share, search, favourites and family, over HTTP.
 */
public class StorageSharesTest {

    @ClassRule
    public static StorageServices storage = new StorageServices();

    /**
     * Computed with the same hash the tests expect the service to use for the user's Documents
     * collection key, so it can be shared by key without a lookup.
     */
    private static final String DOCS = BaseDBOprtations.generateHash("Documents_" + StorageServices.USER);

    @Test
    public void sharesCreateReadUpdateUnshareReshareListDelete() throws Exception {
        // A second user whose customer id is derived from USER; the assertions below expect it to
        // be among the people a FAMILY share reaches.
        String child = login("300000002", "C" + StorageServices.USER, false);
        upload(storage.token, "shared.pdf", "application/pdf");
        String file = key("shared.pdf");
        JsonObject share = new JsonObject().put("permission", "FAMILY_VIEW")
                .put("collections", new JsonArray().add(DOCS)).put("files", new JsonArray().add(file));
        String shareKey = send(storage.token, HttpMethod.POST, "/api/storage/share", new JsonObject().put("share", share))
                .getJsonObject("share").getString("key");
        // Reads the share document straight from the database; its "effected" list must name both
        // the owner and the second user.
        Map<String, Object> stored = storage.docs("shares").stream().filter(s -> s.get("_key").equals(shareKey)).findFirst().get();
        assertTrue(((List<?>) stored.get("effected")).containsAll(Arrays.asList(StorageServices.USER, "300000002")));

        JsonObject read = send(storage.token, HttpMethod.GET, "/api/storage/share/" + shareKey, null).getJsonObject("share");
        assertEquals(DOCS, read.getJsonArray("collections").getJsonObject(0).getJsonObject("collection").getString("key"));
        // Reading a share expands each collection with its children, so the uploaded file shows up
        // inside DOCS.
        assertTrue(names(read.getJsonArray("collections").getJsonObject(0).getJsonObject("children").getJsonArray("files")).contains("shared.pdf"));
        assertEquals(file, read.getJsonArray("files").getJsonObject(0).getString("key"));
        assertTrue(names(send(child, HttpMethod.GET, "/api/storage/shares/name", null).getJsonObject("shares").getJsonArray("files")).contains("shared.pdf"));
        upload(storage.token, "edited.pdf", "application/pdf");
        JsonObject edit = new JsonObject().put("permission", "FAMILY_EDIT").put("files", new JsonArray().add(key("edited.pdf")));
        // Posting another share for a different file; the second user must then see edited.pdf in
        // their shares listing.
        send(storage.token, HttpMethod.POST, "/api/storage/share", new JsonObject().put("share", edit));
        assertTrue(names(send(child, HttpMethod.GET, "/api/storage/shares/name", null).getJsonObject("shares").getJsonArray("files")).contains("edited.pdf"));

        JsonObject params = new JsonObject().put("params", new JsonObject().put("permission", "PUBLIC_VIEW"));
        // The reply's own "status" field is checked, not the HTTP status: a non-owner may neither
        // change nor delete the share.
        assertEquals(403, (int) answer(child, HttpMethod.PUT, "/api/storage/share/" + shareKey, params).getInteger("status"));
        assertEquals(403, (int) answer(child, HttpMethod.DELETE, "/api/storage/share/" + shareKey, null).getInteger("status"));
        // Confirms the refused PUT left the permission untouched before the owner changes it.
        assertEquals("FAMILY_VIEW", send(storage.token, HttpMethod.GET, "/api/storage/share/" + shareKey, null)
                .getJsonObject("share").getString("permission"));
        assertEquals("PUBLIC_VIEW", send(storage.token, HttpMethod.PUT, "/api/storage/share/" + shareKey, params)
                .getJsonObject("share").getString("permission"));
        JsonObject only = new JsonObject().put("share", new JsonObject().put("files", new JsonArray().add(file)));
        // Unsharing the file empties the share's file list; resharing the same payload puts the
        // file back.
        assertEquals(0, send(storage.token, HttpMethod.POST, "/api/storage/unshare", only).getJsonObject("share").getJsonArray("files").size());
        assertEquals(file, send(storage.token, HttpMethod.POST, "/api/storage/reshare", only).getJsonObject("share")
                .getJsonArray("files").getJsonObject(0).getString("key"));
        JsonObject shares = send(storage.token, HttpMethod.GET, "/api/storage/shares/name", null).getJsonObject("shares");
        assertTrue(names(shares.getJsonArray("files")).contains("shared.pdf"));
        assertTrue(shares.getJsonArray("collections").stream().anyMatch(c -> DOCS.equals(((JsonObject) c).getString("key"))));

        assertEquals(shareKey, send(storage.token, HttpMethod.DELETE, "/api/storage/share/" + shareKey, null).getJsonObject("share").getString("key"));
        assertTrue(storage.docs("shares").stream().noneMatch(s -> s.get("_key").equals(shareKey)));
        // Deleting the share removes its document and clears the file's shareKey field.
        assertNull(storage.docs("files").stream().filter(f -> f.get("_key").equals(file)).findFirst().get().get("shareKey"));
    }

    @Test
    public void publicShareLinkAnswersWithContentPrivateIsRefused() throws Exception {
        upload(storage.token, "public.pdf", "application/pdf");
        String file = key("public.pdf");
        JsonObject share = new JsonObject().put("permission", "PUBLIC_VIEW").put("files", new JsonArray().add(file));
        String publicKey = send(storage.token, HttpMethod.POST, "/api/storage/share", new JsonObject().put("share", share))
                .getJsonObject("share").getString("key");
        // The public route is called without a token; a PUBLIC_VIEW share answers with its files.
        assertEquals(file, send(null, HttpMethod.GET, "/share/" + publicKey, null).getJsonObject("share")
                .getJsonArray("files").getJsonObject(0).getString("key"));

        // With no permission given, the share is not public, so the tokenless route refuses it
        // with 401.
        share.remove("permission");
        String privateKey = send(storage.token, HttpMethod.POST, "/api/storage/share", new JsonObject().put("share", share))
                .getJsonObject("share").getString("key");
        assertEquals(401, (int) answer(null, HttpMethod.GET, "/share/" + privateKey, null).getInteger("status"));
        // An unknown key on the public route also gets 401, while the authenticated route answers
        // 404 for it.
        assertEquals(401, (int) answer(null, HttpMethod.GET, "/share/unknown", null).getInteger("status"));
        assertEquals(404, (int) answer(storage.token, HttpMethod.GET, "/api/storage/share/unknown", null).getInteger("status"));
    }

    @Test
    public void uploadToShareLandsInOwnersCollection() throws Exception {
        // Key of the user's Gallery collection, derived like DOCS.
        String gallery = BaseDBOprtations.generateHash("Gallery_" + StorageServices.USER);
        JsonObject share = new JsonObject().put("permission", "PUBLIC_EDIT").put("collections", new JsonArray().add(gallery));
        String shareKey = send(storage.token, HttpMethod.POST, "/api/storage/share", new JsonObject().put("share", share))
                .getJsonObject("share").getString("key");
        // Made with ffmpeg at test time; the assertions below expect the original bytes to be kept
        // unchanged.
        Path webp = Files.createTempDirectory("media").resolve("guest.webp"); // an image the transcoder cannot read
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=size=40x30", "-frames:v", "1",
                webp.toString()).start().waitFor());
        // An upload through a PUBLIC_EDIT share, with no token: the share key and target
        // collection travel as form attributes, and uploadedBy records who sent it.
        MultipartForm form = MultipartForm.create().attribute("shareKey", shareKey).attribute("collectionKey", gallery)
                .attribute("uploadedBy", "guest")
                .binaryFileUpload("file", "guest.pdf", StorageServices.media("guest.pdf").toString(), "application/pdf")
                .binaryFileUpload("file", "guest.webp", webp.toString(), "image/webp")
                .binaryFileUpload("file", "guest.mp4", StorageServices.media("guest.mp4").toString(), "video/mp4");
        JsonObject uploaded = send(null, HttpMethod.POST, "/share/upload", form).getJsonArray("files").getJsonObject(0);
        // The file belongs to the share's owner, not to the anonymous uploader.
        assertEquals(StorageServices.USER, uploaded.getString("ownerKey"));
        assertEquals("guest", uploaded.getString("uploadedBy"));
        JsonObject content = send(null, HttpMethod.GET, "/share/" + shareKey, null).getJsonObject("share")
                .getJsonArray("collections").getJsonObject(0).getJsonObject("children");
        assertTrue(names(content.getJsonArray("files")).contains("guest.pdf"));
        // The stored original is exactly as long as the local webp file.
        assertEquals(Files.size(webp), storage.stored(storage.file("guest.webp").getJsonObject("ddn").getString("originalId")).length);
        // The video, unlike the webp, gets a display object id.
        assertNotNull(storage.file("guest.mp4").getJsonObject("ddn").getString("displayId"));

        String view = send(storage.token, HttpMethod.POST, "/api/storage/share", new JsonObject().put("share",
                share.copy().put("permission", "PUBLIC_VIEW"))).getJsonObject("share").getString("key");
        // Each pair must be refused: a view-only share, a collection the share doesn't cover, and
        // an unknown share key.
        for (String[] target : new String[][] {{view, gallery}, {shareKey, DOCS}, {"unknown", gallery}}) {
            MultipartForm refused = MultipartForm.create().attribute("shareKey", target[0]).attribute("collectionKey", target[1])
                    .binaryFileUpload("file", "refused.pdf", StorageServices.media("refused.pdf").toString(), "application/pdf");
            assertEquals(401, (int) answer(null, HttpMethod.POST, "/share/upload", refused).getInteger("status"));
        }
        // Checks that no refused upload was stored under USER.
        assertNull(storage.file("refused.pdf"));
    }

    @Test
    public void searchEachType() throws Exception {
        // A separate user, so its search results contain only the seven files uploaded below.
        String token = login("300000003", "700000003", true);
        String[][] files = {{"notes.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"sums.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {"deck.ppt", "application/vnd.ms-powerpoint"}, {"paper.pdf", "application/pdf"},
                {"beach.jpg", "image/jpeg"}, {"clip.mp4", "video/mp4"}, {"tune.mp3", "audio/mpeg"}};
        for (String[] f : files) {
            upload(token, f[0], f[1]);
        }
        String photo = key("beach.jpg");
        // Sets the photo's places, which the place search below matches.
        send(token, HttpMethod.PUT, "/api/storage/gallery/photo/" + photo, new JsonObject().put("params",
                new JsonObject().put("ext", new JsonObject().put("places", new JsonArray().add("Haifa Bay")))));
        // Inserts a face and a taggedIn edge straight into the database under the store's lock, so
        // the people search can find the photo.
        synchronized (storage.services.db.server.store) {
            Database db = storage.services.db.server.store.db("bcloud");
            db.collection("faces").insert(new JsonObject().put("_key", "dana").put("name", "Dana").getMap());
            db.collection("taggedIn").insert(new JsonObject().put("_from", "faces/dana").put("_to", "files/" + photo).getMap());
        }
        // Pairs of search path and the names expected from it; "files/x" expects only the four
        // documents, not the photo, video or audio.
        String[][] expected = {{"name/ote", "notes.docx"}, {"files/x", "notes.docx,paper.pdf,sums.xlsx,deck.ppt"},
                {"videos/x", "clip.mp4"}, {"photos/x", "beach.jpg"}, {"music/x", "tune.mp3"}, {"word/x", "notes.docx"},
                {"pdf/x", "paper.pdf"}, {"excel/x", "sums.xlsx"}, {"powerpoint/x", "deck.ppt"},
                {"people/dan", "beach.jpg"}, {"place/haifa", "beach.jpg"}};
        for (String[] e : expected) {
            JsonArray found = send(token, HttpMethod.GET, "/api/storage/search/" + e[0], null).getJsonArray("files");
            // Compares as sets, so order doesn't matter, and the path is the failure message.
            assertEquals(e[0], new TreeSet<>(Arrays.asList(e[1].split(","))), names(found));
        }
    }

    @Test
    public void favoritesAndFamilyAlsoWhenThereAreNone() throws Exception {
        // A user with nothing stored: both favourites lists and the family must answer empty
        // rather than fail.
        String lone = login("300000004", "700000004", true);
        JsonObject none = send(lone, HttpMethod.GET, "/api/storage/favorites/name", null).getJsonObject("favorites");
        assertEquals(0, none.getJsonArray("files").size() + none.getJsonArray("collections").size());
        assertEquals(0, send(lone, HttpMethod.GET, "/api/storage/family/name", null).getJsonObject("family").getJsonArray("members").size());

        // Adds a family member for USER; only the login's side effect is needed.
        login("300000005", "C" + StorageServices.USER, false);
        upload(storage.token, "loved.pdf", "application/pdf");
        send(storage.token, HttpMethod.PUT, "/api/storage/documents/file/" + key("loved.pdf"),
                new JsonObject().put("params", new JsonObject().put("favorite", true)));
        assertEquals(new TreeSet<>(Arrays.asList("loved.pdf")), names(send(storage.token, HttpMethod.GET,
                "/api/storage/favorites/name", null).getJsonObject("favorites").getJsonArray("files")));
        JsonArray members = send(storage.token, HttpMethod.GET, "/api/storage/family/name", null).getJsonObject("family").getJsonArray("members");
        // The family listing includes the new member and leaves out the user asking.
        assertTrue(members.stream().anyMatch(m -> "300000005".equals(((JsonObject) m).getString("key"))));
        assertTrue(members.stream().noneMatch(m -> StorageServices.USER.equals(((JsonObject) m).getString("key"))));
    }

    /** Registers a user through the auth service and returns its token. */
    private static String login(String id, String customer, boolean parent) {
        // Registers and logs in with the same payload; registering an id that exists is not
        // checked, only the login answer is used.
        int auth = storage.services.port("auth");
        JsonObject user = new JsonObject().put("email", id + "@example.com").put("password", "secret")
                .put("bezeqIdNumber", id).put("bezeqCustomerId", customer).put("isParent", parent);
        storage.client.post(auth, "127.0.0.1", "/auth/register").rxSendJsonObject(new JsonObject().put("data", user))
                .toBlocking().value();
        return storage.client.post(auth, "127.0.0.1", "/auth/login").rxSendJsonObject(new JsonObject().put("data", user))
                .toBlocking().value().bodyAsJsonObject().getJsonObject("data").getJsonObject("user").getString("jwtToken");
    }

    private static void upload(String token, String name, String mime) throws Exception {
        send(token, HttpMethod.POST, "/api/storage/upload", MultipartForm.create()
                .binaryFileUpload("file", name, StorageServices.media(name).toString(), mime));
    }

    private static JsonObject send(String token, HttpMethod method, String path, Object body) {
        JsonObject answer = answer(token, method, path, body);
        // The whole reply is the failure message, so a refusal shows the service's reason.
        assertEquals(answer.encode(), 200, (int) answer.getInteger("status"));
        return answer.getJsonObject("data");
    }

    /** The whole answer of a call (with the token, if one is given). */
    private static JsonObject answer(String token, HttpMethod method, String path, Object body) {
        // Every call times out after 20 seconds; with a null token no Authorization header is
        // sent, which the public routes need.
        HttpRequest<Buffer> request = storage.client.request(method, storage.port, "127.0.0.1", path).timeout(20000);
        if (token != null) {
            request.putHeader("Authorization", "Bearer " + token);
        }
        // A MultipartForm goes out as multipart, null sends no body, and any other body is wrapped
        // under "data" as JSON.
        return (body instanceof MultipartForm ? request.rxSendMultipartForm((MultipartForm) body)
                : body == null ? request.rxSend() : request.rxSendJsonObject(new JsonObject().put("data", body)))
                .toBlocking().value().bodyAsJsonObject();
    }

    private static String key(String name) {
        // Takes the first file of that name from any owner; it fails if no file of that name
        // exists.
        return (String) storage.docs("files").stream().filter(f -> name.equals(f.get("name"))).findFirst().get().get("_key");
    }

    private static Set<String> names(JsonArray files) {
        // A TreeSet removes duplicate names and sorts them, so it can be compared with an expected
        // set.
        Set<String> names = new TreeSet<>();
        files.forEach(f -> names.add(((JsonObject) f).getString("name")));
        return names;
    }
}
