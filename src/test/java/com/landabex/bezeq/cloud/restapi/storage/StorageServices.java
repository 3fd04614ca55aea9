package com.landabex.bezeq.cloud.restapi.storage;

import com.landabex.bezeq.cloud.restapi.auth.AuthRestAPI;
import com.landabex.bezeq.cloud.restapi.auth.AuthRestAPITest;
import com.landabex.bezeq.stubs.objectstore.ObjectStore;
import com.landabex.bezeq.tests.Services;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava.core.Vertx;
import io.vertx.rxjava.core.buffer.Buffer;
import io.vertx.rxjava.ext.web.client.HttpRequest;
import io.vertx.rxjava.ext.web.client.HttpResponse;
import io.vertx.rxjava.ext.web.client.WebClient;
import io.vertx.rxjava.ext.web.multipart.MultipartForm;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

import org.junit.rules.ExternalResource;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * What a storage test needs around its class: the database and object store stand-ins, the auth and
 * storage services deployed with the shipped settings (one key store), and a user registered and
 * logged in through the auth service; the calls carry its token.
 * {@code @ClassRule public static StorageServices storage = new StorageServices();}
 */
public class StorageServices extends ExternalResource {

    /**
     * Id number of the user registered in before(); file() keeps only documents whose ownerKey
     * equals it.
     */
    public static final String USER = "300000001";

    public final Services services = new Services();
    public Vertx vertx;
    public WebClient client;
    public int storePort;
    public int port;
    public String token;

    /**
     * JUnit runs the outermost statement first, so Services sets up before this resource's
     * before() and tears down after its after().
     */
    @Override
    public Statement apply(Statement base, Description description) {
        return services.apply(super.apply(base, description), description);
    }

    @Override
    protected void before() throws Throwable {
        vertx = Vertx.vertx();
        client = WebClient.create(vertx);
        CompletableFuture<Integer> store = new CompletableFuture<>();
        // Port 0 lets the object store bind any free port; the callback reports the one it
        // actually got.
        ObjectStore.start(vertx.getDelegate(), 0, started -> store.complete(started.result().actualPort()));
        // Blocks until the store is listening, so its port is known before any service is
        // configured.
        storePort = store.get();
        // Must happen before the deployments below, which are given this config.
        services.section("storage").put("ddnPort", storePort);
        port = services.port("storage");
        DeploymentOptions options = new DeploymentOptions().setConfig(services.config);
        // Both deployments block until done, so the auth service is answering before the login at
        // the end.
        vertx.rxDeployVerticle(AuthRestAPI.class.getName(), options).toBlocking().value();
        vertx.rxDeployVerticle(StorageRestAPI.class.getName(), options).toBlocking().value();
        // Needs the auth service deployed above; the returned token is what every request()
        // carries.
        token = AuthRestAPITest.registerAndLogin(client, services.port("auth"), USER, "user@example.com", "secret")
                .getString("jwtToken");
    }

    @Override
    protected void after() {
        vertx.close();
    }

    /**
     * Every call goes to the storage service's port on the loopback address with the logged-in
     * user's bearer token.
     */
    public HttpRequest<Buffer> request(HttpMethod method, String path) {
        return client.request(method, port, "127.0.0.1", path).putHeader("Authorization", "Bearer " + token);
    }

    public JsonObject get(String path) {
        return request(HttpMethod.GET, path).rxSend().toBlocking().value().bodyAsJsonObject();
    }

    public HttpResponse<Buffer> post(String path, JsonObject data) {
        // The storage API expects the payload wrapped under a "data" key, so the object is nested
        // before sending.
        return request(HttpMethod.POST, path).rxSendJsonObject(new JsonObject().put("data", data)).toBlocking().value();
    }

    /** Uploads files made by {@link #media} under these names (into the collection, if one is given). */
    public JsonObject upload(String collectionKey, String... names) throws Exception {
        MultipartForm form = MultipartForm.create();
        for (String name : names) {
            // All parts share the field name "file"; each file is freshly generated by media() and
            // typed by mime().
            form.binaryFileUpload("file", name, media(name).toString(), mime(name));
        }
        if (collectionKey != null) {
            form.attribute("collectionKey", collectionKey);
        }
        return request(HttpMethod.POST, "/api/storage/upload").rxSendMultipartForm(form).toBlocking().value()
                .bodyAsJsonObject();
    }

    /**
     * Takes the text after the last dot, so "a.b.mp3" gives "mp3" and "audio/mpeg"; a name with no
     * dot yields the whole name, which matches nothing and falls back to "application/pdf", as
     * does any other extension.
     */
    public static String mime(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        return ext.equals("jpg") ? "image/jpeg" : ext.equals("png") ? "image/png" : ext.equals("mp4") ? "video/mp4"
                : ext.equals("mp3") ? "audio/mpeg" : "application/pdf";
    }

    /** A small file of the kind its name's extension says: jpg/png drawn, mp4/mp3 made by ffmpeg, else a PDF. */
    public static Path media(String name) throws Exception {
        // A new temporary directory per call lets the same name be generated twice without
        // clashing.
        Path file = Files.createTempDirectory("media").resolve(name);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        if (ext.equals("jpg") || ext.equals("png")) {
            // A 64 by 48 image with one coloured pixel, enough for a decoder to read it.
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            image.setRGB(1, 1, 0xff8800);
            // ImageIO knows the JPEG writer by the format name "jpeg", so only that extension is
            // translated.
            ImageIO.write(image, ext.equals("jpg") ? "jpeg" : ext, file.toFile());
            if (ext.equals("jpg")) {
                // an Exif block with the GPS position 32.5 N, 34.75 E
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // The JPEG is rebuilt here: the start marker and an APP1 segment are written
                // first, and the image drawn above follows.
                DataOutputStream out = new DataOutputStream(jpeg);
                out.writeShort(0xffd8);
                out.writeShort(0xffe1);
                // The segment length counts its own 2 bytes, the 6-byte "Exif\0\0" tag and the 64
                // shorts below (128 bytes): 2 + 6 + 128 = 136.
                out.writeShort(2 + 6 + 128);
                out.writeBytes("Exif\0\0");
                // Exactly 64 values; each is written as a 2-byte big-endian short, which is why
                // the length above counts 128 bytes.
                for (int v : new int[] {0x4d4d, 42, 0, 8, 1, 0x8825, 4, 0, 1, 0, 26, 0, 0, 4, 1, 2, 0, 2, 'N' << 8, 0,
                        2, 5, 0, 3, 0, 80, 3, 2, 0, 2, 'E' << 8, 0, 4, 5, 0, 3, 0, 104, 0, 0,
                        0, 32, 0, 1, 0, 30, 0, 1, 0, 0, 0, 1, 0, 34, 0, 1, 0, 45, 0, 1, 0, 0, 0, 1}) {
                    out.writeShort(v);
                }
                byte[] bytes = Files.readAllBytes(file);
                // Skips the first two bytes of the written JPEG, its start marker, since one was
                // already written at the front.
                out.write(bytes, 2, bytes.length - 2);
                Files.write(file, jpeg.toByteArray());
            }
        } else if (ext.equals("mp4") || ext.equals("mp3")) {
            // ffmpeg's lavfi generators make a 2-second 64x48 test video or a 1-second tone; the
            // artist tag gives the file metadata to read.
            String input = ext.equals("mp4") ? "testsrc=duration=2:size=64x48:rate=10" : "sine=duration=1";
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", input, "-pix_fmt", "yuv420p",
                    "-metadata", "artist=Tester", file.toString()).inheritIO().start();
            // Waits for ffmpeg to finish so the file is complete before it is returned; a non-zero
            // exit fails the test.
            if (ffmpeg.waitFor() != 0) {
                throw new IllegalStateException("ffmpeg failed");
            }
        } else {
            // Without jpg, png, mp4 or mp3 as the extension, the content is always this minimal
            // PDF, whatever the name says.
            Files.write(file, ("%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n").getBytes());
        }
        return file;
    }

    /** The stored documents of a collection, as the database stand-in holds them. */
    public List<Map<String, Object>> docs(String collection) {
        // Locks the store while copying, so the returned list is a snapshot that the caller can
        // read after the lock is released.
        synchronized (services.db.server.store) {
            return new ArrayList<>(services.db.server.store.db("bcloud").collection(collection).docs.values());
        }
    }

    /** The user's stored file of this name (the latest), as the database stand-in holds it. */
    public JsonObject file(String name) {
        JsonObject found = null;
        // Goes through every match and keeps the last one in list order; null when the user has no
        // file of that name.
        for (Map<String, Object> doc : docs("files")) {
            if (name.equals(doc.get("name")) && USER.equals(doc.get("ownerKey"))) {
                found = new JsonObject(doc);
            }
        }
        return found;
    }

    /** The entries of a zip, by name. */
    public static Map<String, byte[]> unzip(Buffer zip) throws Exception {
        // A LinkedHashMap keeps the zip's entry order; a repeated entry name keeps the later
        // content.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getBytes()))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                // Reads the current entry up to its end, after which getNextEntry moves on.
                entries.put(e.getName(), IOUtils.toByteArray(in));
            }
        }
        return entries;
    }

    /**
     * Fetches the raw object straight from the object store by its oid header, bypassing the
     * storage service, so tests see exactly the bytes that were stored.
     */
    public byte[] stored(String oid) {
        return client.get(storePort, "127.0.0.1", "/cmd/get").putHeader("x-ddn-oid", oid).rxSend().toBlocking().value()
                .body().getBytes();
    }
}
