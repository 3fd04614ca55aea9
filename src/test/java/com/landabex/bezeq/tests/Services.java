package com.landabex.bezeq.tests;

import io.vertx.core.json.JsonObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * What a service needs around a test class, as the README's start gives it: the database stand-in
 * on a free port with the shipped settings loaded (each service on a free port of its own), and a
 * JWT key store made by keytool.
 * {@code @ClassRule public static Services services = new Services();}
 */
public class Services extends ExternalResource {

    public final DatabaseStandIn db = new DatabaseStandIn();
    public final TemporaryFolder folder = new TemporaryFolder();
    public JsonObject config;

    @Override
    protected void before() throws Throwable {
        db.before();
        folder.create();
        File keystore = new File(folder.getRoot(), "keystore.jceks");
        Process keytool = new ProcessBuilder("keytool", "-genseckey", "-alias", "HS256", "-keyalg", "HmacSHA256",
                "-keysize", "2048", "-storetype", "jceks", "-keystore", keystore.getPath(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        config = resource("config-development.json");
        config.getJsonObject("database").put("port", db.port);
        JsonObject settings = resource("settings-development.json");
        for (Object doc : settings.getJsonObject("bcloud").getJsonArray("platform")) {
            for (Map.Entry<String, Object> section : (JsonObject) doc) {
                if (section.getValue() instanceof JsonObject) {
                    JsonObject s = (JsonObject) section.getValue();
                    s.put("port", freePort());
                    if (s.containsKey("jwt")) {
                        s.getJsonObject("jwt").put("keyStorePath", keystore.getAbsolutePath());
                    }
                }
            }
        }
        File seed = folder.newFile();
        Files.write(seed.toPath(), settings.encode().getBytes(StandardCharsets.UTF_8));
        db.server.load(seed);
    }

    @Override
    protected void after() {
        db.after();
        folder.delete();
    }

    /** The stored settings section of a service (changes to it are seen by services started later). */
    @SuppressWarnings("unchecked")
    public Map<String, Object> section(String key) {
        synchronized (db.server.store) {
            return (Map<String, Object>) db.server.store.db("bcloud").collection("platform").get("development").get(key);
        }
    }

    public int port(String key) {
        return ((Number) section(key).get("port")).intValue();
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static JsonObject resource(String name) throws Exception {
        return new JsonObject(new String(Files.readAllBytes(new File(
                Services.class.getClassLoader().getResource(name).toURI()).toPath()), StandardCharsets.UTF_8));
    }
}
