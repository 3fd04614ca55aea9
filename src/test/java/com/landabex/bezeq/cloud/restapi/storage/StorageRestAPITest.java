/*
 * Checks the storage service's general routes through a client logged in as USER: multipart
 * uploads and how each kind of file is processed and filed, the storage record, the photo list,
 * single-file downloads and zip downloads. Root collection keys are hashes of the kind name joined
 * with the user key, and root() recomputes them so tests can find the Documents, Gallery and Music
 * roots. Sample files come from StorageServices.media, and zip replies are read with unzip into a
 * map keyed by entry name.
 */
package com.landabex.bezeq.cloud.restapi.storage;

import static com.landabex.bezeq.cloud.restapi.storage.StorageServices.USER;
import static com.landabex.bezeq.cloud.restapi.storage.StorageServices.media;
import static com.landabex.bezeq.cloud.restapi.storage.StorageServices.unzip;
import static org.junit.Assert.*;

import com.landabex.bezeq.cloud.library.dataapi.operations.BaseDBOprtations;
import com.landabex.bezeq.cloud.restapi.auth.AuthRestAPITest;

import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava.core.buffer.Buffer;
import io.vertx.rxjava.ext.web.client.HttpResponse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The storage service's upload, storage, download and photo routes, called by a logged-in client.
 */
public class StorageRestAPITest {

    /**
     * One set of services and one logged-in user for every test in the class.
     */
    @ClassRule
    public static StorageServices storage = new StorageServices();

    private static String root(String kind) {
        // Recomputes a root key the same way, for example the text "Gallery_" followed by USER,
        // passed to generateHash.
        return BaseDBOprtations.generateHash(kind + "_" + USER);
    }

    private static Set<String> leftovers() {
        // list() gives null when the uploads folder is missing, which counts as no files; only jpg
        // and mp4 names are counted.
        String[] names = new File("uploads").list();
        return Arrays.stream(names == null ? new String[0] : names).filter(n -> n.matches(".*\\.(jpg|mp4)"))
                .collect(Collectors.toSet());
    }

    @Test
    public void uploadedFilesAreProcessedStoredAndRecordedUnderTheirRoot() throws Exception {
        // A snapshot of work files, so the test can show that uploading leaves none behind.
        Set<String> before = leftovers();
        int notifications = storage.docs("notifications").size();
        storage.upload(null, "a.jpg", "b.png", "c.mp4", "d.mp3", "e.pdf");
        // Each row holds the file, its expected type, the root it is filed under and the derived
        // ddn ids it should carry: images get a thumbnail and display copy, videos also a preview,
        // audio and documents none.
        String[][] expected = {{"a.jpg", "IMAGE", "Gallery", "thumbnailId displayId"},
                {"b.png", "IMAGE", "Gallery", "thumbnailId displayId"},
                {"c.mp4", "VIDEO", "Gallery", "thumbnailId displayId previewId"},
                {"d.mp3", "AUDIO", "Music", ""}, {"e.pdf", "DOCUMENT", "Documents", ""}};
        for (String[] e : expected) {
            JsonObject file = storage.file(e[0]);
            assertEquals(e[1], file.getString("type"));
            assertTrue(e[0], storage.docs("containsA").stream().anyMatch(edge -> edge.get("_to").equals(file.getString("_id"))
                    && edge.get("_from").equals("collections/" + root(e[2]))));
            JsonObject ddn = file.getJsonObject("ddn");
            // The stored original object's byte count must equal the size on the document.
            assertEquals(file.getLong("size").intValue(), storage.stored(ddn.getString("originalId")).length);
            for (String derived : Arrays.asList("thumbnailId", "displayId", "previewId")) {
                // A derived id must be set exactly when its name appears in the row's list.
                assertEquals(e[0] + " " + derived, e[3].contains(derived), ddn.getString(derived) != null);
            }
        }
        // Metadata read from the sample files: a.jpg's location, b.png's dimensions and d.mp3's
        // artist.
        assertEquals(new JsonArray().add(32.5).add(34.75), storage.file("a.jpg").getJsonObject("ext").getJsonArray("location"));
        assertEquals(new JsonArray().add(64).add(48), storage.file("b.png").getJsonObject("ext").getJsonArray("dimensions"));
        assertEquals("Tester", storage.file("d.mp3").getJsonObject("ext").getString("artist"));
        // The five notifications after the earlier count must all be owned by USER.
        List<Map<String, Object>> added = storage.docs("notifications").subList(notifications, notifications + 5);
        assertTrue(added.stream().allMatch(n -> USER.equals(n.get("ownerKey"))));
        assertEquals(before, leftovers());

        // An unsupported type answers 500, with exception text ending in the refusal message.
        JsonObject refused = storage.upload(null, "setup.exe");
        assertEquals(500, (int) refused.getInteger("status"));
        assertTrue(refused.getString("exception"), refused.getString("exception").endsWith("File type is not supported"));
    }

    @Test
    public void storageNamesItsRootCollections() {
        // The storage record is keyed by the user and names its three root collections.
        JsonObject found = storage.get("/api/storage").getJsonObject("data").getJsonObject("storage");
        assertEquals(USER, found.getString("key"));
        assertEquals(new JsonObject().put("docsKey", root("Documents")).put("galleryKey", root("Gallery"))
                .put("musicKey", root("Music")), found.getJsonObject("rootCollections"));
    }

    @Test
    public void photosAreTheUsersImagesAndVideos() throws Exception {
        // A png and a pdf: only the image appears among the photos.
        storage.upload(null, "f.png", "g.pdf");
        JsonArray photos = storage.get("/api/storage/photos").getJsonObject("data").getJsonArray("photos");
        Set<Object> names = photos.stream().map(p -> ((JsonObject) p).getString("name")).collect(Collectors.toSet());
        assertTrue(names.contains("f.png"));
        assertFalse(names.contains("g.pdf"));
    }

    @Test
    public void downloadGivesTheStoredBytesWithNameAndType() throws Exception {
        storage.upload(null, "h.png");
        String oid = storage.file("h.png").getJsonObject("ddn").getString("originalId");
        // Downloading by original object id gives the sample's exact bytes, its image type and an
        // attachment name.
        HttpResponse<Buffer> reply = storage.request(HttpMethod.GET, "/api/storage/download/" + oid).rxSend().toBlocking().value();
        assertArrayEquals(Files.readAllBytes(media("h.png")), reply.body().getBytes());
        assertEquals("image/png", reply.getHeader("Content-Type"));
        assertEquals("attachment; filename=\"h.png\"", reply.getHeader("Content-Disposition"));

        // Another user asking for the same id gets status 500 in the JSON body.
        String other = AuthRestAPITest.registerAndLogin(storage.client, storage.services.port("auth"), "300000021",
                "other@example.com", "secret").getString("jwtToken");
        reply = storage.client.get(storage.port, "127.0.0.1", "/api/storage/download/" + oid)
                .putHeader("Authorization", "Bearer " + other).rxSend().toBlocking().value();
        assertEquals(500, (int) reply.bodyAsJsonObject().getInteger("status"));
    }

    @Test
    public void zipDownloadsHoldTheFilesUnderTheirFolders() throws Exception {
        // Sub sits under the Documents root and Inner under Sub; i.pdf goes in Sub, j.png in
        // Inner, and k.pdf in no chosen folder.
        String sub = folder("Sub", root("Documents"));
        String inner = folder("Inner", sub);
        storage.upload(sub, "i.pdf");
        storage.upload(inner, "j.png");
        storage.upload(null, "k.pdf");
        JsonArray folders = new JsonArray().add(sub);
        JsonArray files = new JsonArray().add(storage.file("k.pdf").getString("_key"));
        // Zipping folder Sub with file k.pdf keeps the folder tree, folder entries ending in a
        // slash; the documents download route, given collectionKeys and fileKeys, must give the
        // same names.
        Set<String> zip = names(storage.post("/api/storage/download/zip", new JsonObject().put("folders", folders).put("files", files)));
        assertEquals(new TreeSet<>(Arrays.asList("", "k.pdf", "Sub/", "Sub/i.pdf", "Sub/Inner/", "Sub/Inner/j.png")), zip);
        assertEquals(zip, names(storage.post("/api/storage/documents/download",
                new JsonObject().put("collectionKeys", folders).put("fileKeys", files))));
    }

    @Test
    public void photosDownloadZipsTheChosenPhotos() throws Exception {
        storage.upload(null, "l.png", "m.jpg");
        JsonArray keys = new JsonArray().add(storage.file("l.png").getString("_key")).add(storage.file("m.jpg").getString("_key"));
        // The photos zip holds just the two files, under one folder whose name is read from the
        // first entry.
        Map<String, byte[]> zip = unzip(storage.post("/api/storage/gallery/photos/download", new JsonObject().put("photoKeys", keys)).body());
        assertEquals(2, zip.size());
        String folder = zip.keySet().iterator().next().split("/")[0];
        assertArrayEquals(Files.readAllBytes(media("l.png")), zip.get(folder + "/l.png"));
        assertTrue(zip.containsKey(folder + "/m.jpg"));
    }

    private static String folder(String name, String parentKey) {
        // Makes a documents folder and gives its key from data.folder.key.
        return storage.post("/api/storage/documents/folder", new JsonObject().put("folderName", name).put("parentKey", parentKey))
                .bodyAsJsonObject().getJsonObject("data").getJsonObject("folder").getString("key");
    }

    /** The entry names of a zip under its one root folder (the root itself as ""). */
    private static Set<String> names(HttpResponse<Buffer> reply) throws Exception {
        Set<String> names = unzip(reply.body()).keySet();
        // The first entry name must be the root, Documents- followed by USER, digits and a slash;
        // every name is then cut below it, so the root itself becomes "".
        String root = names.iterator().next();
        assertTrue(root.matches("Documents-" + USER + "\\d+/"));
        return names.stream().map(n -> n.substring(root.length())).collect(Collectors.toCollection(TreeSet::new));
    }
}
