/*
 * Exercises the music routes with real tagged MP3 files that ffmpeg builds, uploaded together in
 * one multipart request, then checks listings, playlists, renames, deletes and downloads. A song's
 * artist, album and title come only from the tags ffmpeg writes, so the browse results follow
 * those three values. Each test uses its own file names and tag values because the class rule's
 * store is shared by every test and storage.file finds documents by name. Replies are read whole
 * through send, to see status, headers and raw bytes, or as checked data through data.
 */
package com.landabex.bezeq.cloud.restapi.storage;

import static com.landabex.bezeq.cloud.restapi.storage.StorageServices.USER;
import static org.junit.Assert.*;

import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava.core.buffer.Buffer;
import io.vertx.rxjava.ext.web.client.HttpResponse;
import io.vertx.rxjava.ext.web.multipart.MultipartForm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.ClassRule;
import org.junit.Test;

/** The music routes, as a logged-in client calls them, on tagged MP3 files that the test makes and uploads. */
public class MusicRestAPITest {

    /**
     * One set of services and one logged-in user for the whole class.
     */
    @ClassRule
    public static StorageServices storage = new StorageServices();

    /** Makes a one-second MP3 with these tags (artist, album, title) under this name. */
    private static Path mp3(String name, String... tags) throws Exception {
        // A fresh temporary folder for each file, so the upload carries exactly the given name.
        Path file = Files.createTempDirectory("music").resolve(name);
        // Needs ffmpeg on the path; it renders one second of a generated sine tone and writes the
        // three tags as metadata. tags must hold at least three values, or indexing throws.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=1", "-metadata",
                "artist=" + tags[0], "-metadata", "album=" + tags[1], "-metadata", "title=" + tags[2], file.toString())
                .inheritIO().start();
        // A non-zero exit fails the test before anything is uploaded.
        assertEquals(0, ffmpeg.waitFor());
        return file;
    }

    /** Uploads the files and gives their stored keys, in order. */
    private static String[] upload(Path... files) {
        MultipartForm form = MultipartForm.create();
        for (Path file : files) {
            // Every file goes under the one form field named file, each with its own name and the
            // audio/mpeg type.
            form.binaryFileUpload("file", file.getFileName().toString(), file.toString(), "audio/mpeg");
        }
        // The upload reply is not checked here; success shows when each document is found by name
        // below.
        storage.request(HttpMethod.POST, "/api/storage/upload").rxSendMultipartForm(form).toBlocking().value();
        String[] keys = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // Keys are looked up by file name, so their order matches the arguments.
            keys[i] = storage.file(files[i].getFileName().toString()).getString("_key");
        }
        return keys;
    }

    private static HttpResponse<Buffer> send(HttpMethod method, String path, JsonObject data) {
        // Allows each call up to 20000 ms, and always wraps the given data under an outer data
        // field.
        return storage.request(method, path).timeout(20000).rxSendJsonObject(new JsonObject().put("data", data))
                .toBlocking().value();
    }

    private static JsonObject data(String path) {
        JsonObject reply = storage.get(path);
        // The encoded reply is the failure message when the status is not 200.
        assertEquals(reply.encode(), 200, (int) reply.getInteger("status"));
        return reply.getJsonObject("data");
    }

    private static JsonObject named(JsonArray items, String name) {
        // The first item with exactly that name, or null when there is none, which the tests use
        // to show that an item is gone.
        return items.stream().map(JsonObject.class::cast).filter(i -> name.equals(i.getString("name"))).findFirst()
                .orElse(null);
    }

    private static JsonArray keys(JsonArray songs) {
        // Song keys sorted, so lists compare regardless of the route's order.
        return new JsonArray(songs.stream().map(s -> ((JsonObject) s).getString("key")).sorted()
                .collect(Collectors.toList()));
    }

    /** Makes a playlist, without a parent, and gives its key. */
    private static String playlist(String name, JsonArray songs) {
        // No parent key is sent; the new key is read from data.playlist.key.
        return send(HttpMethod.POST, "/api/storage/music/playlists", new JsonObject().put("playlistName", name)
                .put("songs", songs)).bodyAsJsonObject().getJsonObject("data").getJsonObject("playlist").getString("key");
    }

    @Test
    public void songsArtistsAndAlbumsComeFromTheTags() throws Exception {
        // Same artist on two albums: b1 is titled Beta on Browse One, b2 is titled Alpha on Browse
        // Two.
        String[] k = upload(mp3("b1.mp3", "Browse Artist", "Browse One", "Beta"),
                mp3("b2.mp3", "Browse Artist", "Browse Two", "Alpha"));

        // The song's title shows up under its ext object.
        JsonObject song = data("/api/storage/music/songs").getJsonArray("songs").stream().map(JsonObject.class::cast)
                .filter(s -> k[0].equals(s.getString("key"))).findFirst().get();
        assertEquals("Beta", song.getJsonObject("ext").getString("title"));

        // The artist groups its songs by album, one song in each here.
        JsonObject artist = named(data("/api/storage/music/artists").getJsonArray("artists"), "Browse Artist");
        assertEquals(2, artist.getJsonArray("albums").size());
        assertEquals(new JsonArray().add(k[0]), keys(named(artist.getJsonArray("albums"), "Browse One").getJsonArray("songs")));
        assertEquals(new JsonArray().add(k[1]), keys(named(artist.getJsonArray("albums"), "Browse Two").getJsonArray("songs")));

        // The album listing gives the same grouping without the artist level.
        JsonObject album = named(data("/api/storage/music/albums").getJsonArray("albums"), "Browse Two");
        assertEquals(new JsonArray().add(k[1]), keys(album.getJsonArray("songs")));
    }

    @Test
    public void playlists() throws Exception {
        // Both songs use P as artist and album, with the titles P1 and P2.
        String[] k = upload(mp3("p1.mp3", "P", "P", "P1"), mp3("p2.mp3", "P", "P", "P2"));
        String key = playlist("Road", new JsonArray().add(k[0]));
        // made without a parent, it hangs under the user's storage
        assertTrue(storage.docs("containsA").stream().anyMatch(e -> ("collections/" + key).equals(e.get("_to"))
                && ("storages/" + USER).equals(e.get("_from"))));
        assertEquals(new JsonArray().add(k[0]),
                keys(named(data("/api/storage/music/playlists").getJsonArray("playlists"), "Road").getJsonArray("songs")));

        String path = "/api/storage/music/playlist/" + key;
        // Adds p2, removes p1, then renames, so the one read that follows should show only p2
        // under the name Road 2.
        send(HttpMethod.PUT, path + "/songs/add", new JsonObject().put("songs", new JsonArray().add(k[1])));
        send(HttpMethod.PUT, path + "/songs/remove", new JsonObject().put("songs", new JsonArray().add(k[0])));
        send(HttpMethod.PUT, path, new JsonObject().put("params", new JsonObject().put("name", "Road 2")));
        JsonObject playlist = data(path).getJsonObject("playlist");
        assertEquals("Road 2", playlist.getString("name"));
        assertEquals(new JsonArray().add(k[1]), keys(playlist.getJsonArray("songs")));

        // deleting the playlist leaves its songs
        send(HttpMethod.DELETE, path, new JsonObject());
        // The read still answers 200 but carries no playlist.
        assertNull(data(path).getJsonObject("playlist"));
        assertNotNull(storage.file("p2.mp3"));

        // several at once, and none, each answer once
        JsonArray more = new JsonArray().add(playlist("M0", new JsonArray())).add(playlist("M1", new JsonArray()));
        for (JsonArray list : new JsonArray[] {more, new JsonArray()}) {
            // Bulk delete by playlistKeys; both the two-key list and the empty list must come back
            // with status 200.
            JsonObject reply = send(HttpMethod.PUT, "/api/storage/music/playlists",
                    new JsonObject().put("playlistKeys", list)).bodyAsJsonObject();
            assertEquals(200, (int) reply.getInteger("status"));
        }
        // M0 and M1 are no longer in the listing.
        JsonArray left = data("/api/storage/music/playlists").getJsonArray("playlists");
        assertNull(named(left, "M0"));
        assertNull(named(left, "M1"));
    }

    @Test
    public void renamesAreStored() throws Exception {
        String[] k = upload(mp3("r1.mp3", "Old Artist", "Old Album", "Old One"),
                mp3("r2.mp3", "Old Artist", "Old Album", "Old Two"));
        // Both songs start under Old Artist and Old Album.
        JsonArray both = new JsonArray().add(k[0]).add(k[1]);
        String music = "/api/storage/music";
        // The artist and album renames take a list of song keys; the song rename takes one key and
        // a new name.
        send(HttpMethod.PUT, music + "/artist/rename", new JsonObject().put("artistName", "New Artist").put("songKeys", both));
        send(HttpMethod.PUT, music + "/album/rename", new JsonObject().put("albumName", "New Album").put("songKeys", both));
        send(HttpMethod.PUT, music + "/song/rename", new JsonObject().put("songKey", k[0]).put("songName", "New One"));

        JsonObject artist = named(data("/api/storage/music/artists").getJsonArray("artists"), "New Artist");
        JsonObject album = named(artist.getJsonArray("albums"), "New Album");
        assertEquals(both, keys(album.getJsonArray("songs")));
        // The renamed song is found by the name New One and carries it as its title, while r2.mp3
        // keeps its old title.
        assertEquals("New One", storage.file("New One").getJsonObject("ext").getString("title"));
        assertEquals("Old Two", storage.file("r2.mp3").getJsonObject("ext").getString("title"));
    }

    @Test
    public void deletedSongsLeaveTheObjectStore() throws Exception {
        String[] k = upload(mp3("d1.mp3", "D", "D", "D1"), mp3("d2.mp3", "D", "D", "D2"));
        // The original object ids are read before the delete, since the documents will be gone
        // afterwards.
        String[] objects = {storage.file("d1.mp3").getJsonObject("ddn").getString("originalId"),
                storage.file("d2.mp3").getJsonObject("ddn").getString("originalId")};

        JsonObject reply = send(HttpMethod.PUT, "/api/storage/music/songs/delete",
                new JsonObject().put("songKeys", new JsonArray().add(k[0]).add(k[1]))).bodyAsJsonObject();
        assertEquals(200, (int) reply.getInteger("status"));

        // Both documents are gone, each original object answers 404 from the store's /cmd/get
        // route, and no ownsA edge points at the first song.
        assertNull(storage.file("d1.mp3"));
        assertNull(storage.file("d2.mp3"));
        for (String oid : objects) {
            assertEquals(404, storage.client.get(storage.storePort, "127.0.0.1", "/cmd/get").putHeader("x-ddn-oid", oid)
                    .rxSend().toBlocking().value().statusCode());
        }
        assertFalse(storage.docs("ownsA").stream().anyMatch(e -> ("files/" + k[0]).equals(e.get("_to"))));
    }

    @Test
    public void downloads() throws Exception {
        // One artist across two albums, so artist and album downloads give different trees.
        Path w1 = mp3("w1.mp3", "DL Artist", "DL One", "W1"), w2 = mp3("w2.mp3", "DL Artist", "DL Two", "W2");
        String[] k = upload(w1, w2);
        byte[] b1 = Files.readAllBytes(w1), b2 = Files.readAllBytes(w2);

        // A single song comes back as the raw file bytes with an attachment name, not as a zip.
        HttpResponse<Buffer> one = send(HttpMethod.POST, "/api/storage/music/songs/download",
                new JsonObject().put("songKeys", new JsonArray().add(k[0])));
        assertArrayEquals(b1, one.body().getBytes());
        assertEquals("attachment; filename=\"w1.mp3\"", one.getHeader("Content-Disposition"));

        // By artist, entries sit under artist/album folders; the TreeMap key set prints in sorted
        // order.
        Map<String, byte[]> zip = entries(send(HttpMethod.POST, "/api/storage/music/songs/download",
                new JsonObject().put("artistNames", new JsonArray().add("DL Artist"))));
        assertEquals("[DL Artist/DL One/w1.mp3, DL Artist/DL Two/w2.mp3]", zip.keySet().toString());
        assertArrayEquals(b2, zip.get("DL Artist/DL Two/w2.mp3"));
        // By album, only that album's folder and song.
        zip = entries(send(HttpMethod.POST, "/api/storage/music/songs/download",
                new JsonObject().put("albumNames", new JsonArray().add("DL Two"))));
        assertEquals("[DL Two/w2.mp3]", zip.keySet().toString());
        // Several songs chosen by key come back flat, with no folders.
        zip = entries(send(HttpMethod.POST, "/api/storage/music/songs/download",
                new JsonObject().put("songKeys", new JsonArray().add(k[0]).add(k[1]))));
        assertEquals("[w1.mp3, w2.mp3]", zip.keySet().toString());

        String mix = playlist("Mix", new JsonArray().add(k[0]).add(k[1]));
        // A playlist zip also holds folder entries: "" is the root folder itself and Mix/ is the
        // playlist's folder.
        zip = entries(send(HttpMethod.POST, "/api/storage/music/playlists/download",
                new JsonObject().put("playlistKeys", new JsonArray().add(mix))));
        assertEquals("[, Mix/, Mix/w1.mp3, Mix/w2.mp3]", zip.keySet().toString());
        assertArrayEquals(b1, zip.get("Mix/w1.mp3"));

        // Renames the second song to a name that climbs out of its folder; the next zip leaves
        // that song out, and no file named w3.mp3 appears under uploads.
        send(HttpMethod.PUT, "/api/storage/music/song/rename", new JsonObject().put("songKey", k[1]).put("songName", "../w3.mp3"));
        zip = entries(send(HttpMethod.POST, "/api/storage/music/songs/download",
                new JsonObject().put("songKeys", new JsonArray().add(k[0]).add(k[1]))));
        assertEquals("[w1.mp3]", zip.keySet().toString());
        assertFalse(new java.io.File("uploads/w3.mp3").exists());
    }

    /** A zip reply's entries, named below the root folder (which holds them all). */
    private static Map<String, byte[]> entries(HttpResponse<Buffer> reply) throws Exception {
        assertEquals("application/zip", reply.getHeader("Content-Type"));
        Map<String, byte[]> entries = new TreeMap<>();
        for (Map.Entry<String, byte[]> e : StorageServices.unzip(reply.body()).entrySet()) {
            // root is everything up to and including the first slash: "R/Mix/w1.mp3" gives root
            // "R/" and key "Mix/w1.mp3", and the root's own entry "R/" becomes "". A name with no
            // slash keeps its whole text, since indexOf gives -1 and the root is empty.
            String root = e.getKey().substring(0, e.getKey().indexOf('/') + 1);
            entries.put(e.getKey().substring(root.length()), e.getValue());
        }
        return entries;
    }
}
