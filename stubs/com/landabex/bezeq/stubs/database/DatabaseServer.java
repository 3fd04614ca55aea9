/*
 * Serves one in-memory Store on a loopback socket: each accepted connection gets its own daemon
 * thread, which peeks at the first bytes to pick VelocyStream or HTTP framing and then reads
 * messages in a loop. Both framings reduce a message to method, database, path, query and JSON
 * text for handle, which holds the store's lock for the whole request, routes on "METHOD
 * resource/segment count" and turns a DbError into an error body. Cursors keep the unsent rest of
 * a query result between batch calls.
 */
package com.landabex.bezeq.stubs.database;

import com.arangodb.velocypack.VPackParser;
import com.arangodb.velocypack.VPackSlice;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Stand-in for the ArangoDB database server. One port answers the HTTP+JSON requests of the sync
 * driver and the VelocyStream requests of the async driver (connections that open with
 * "VST/1.0\r\n\r\n"), from the in-memory Store: databases, collections, documents one and many,
 * indexes (recorded only), graphs with their vertices and edges, and AQL cursors (see Aql). Any user
 * and password is let in. Start: DatabaseServer &lt;port&gt; [files of documents to load first].
 */
@SuppressWarnings("unchecked")
public class DatabaseServer {

    private static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);
    private static final VPackParser VPACK = new VPackParser.Builder().build();
    private static final byte[] VST = "VST/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
    private static final String[] METHODS = {"DELETE", "GET", "POST", "PUT", "HEAD", "PATCH", "OPTIONS"};

    public final Store store = new Store();
    private final Map<String, Cursor> cursors = new HashMap<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private ServerSocket server;
    private long cursorIds = 0;

    /** An answer: the HTTP status and the body (a JSON tree, then its text). */
    private static class Reply {
        final int code;
        final Object body;

        Reply(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    /** The results of a query not yet sent. */
    private static class Cursor {
        String id;
        List<Object> rest;
        Integer count;
        int batchSize;
        long ttl;
        long expires;
    }

    /** Arguments: the port, then files of documents to load first, each {db: {collection: [doc, ..]}}. */
    public static void main(String[] args) throws Exception {
        DatabaseServer server = new DatabaseServer();
        for (int i = 1; i < args.length; i++) {
            server.load(new java.io.File(args[i]));
        }
        server.start(Integer.parseInt(args[0]));
        Thread.currentThread().join();
    }

    /** Creates the databases and collections a file names, when missing, and inserts its documents. */
    @SuppressWarnings("unchecked")
    public void load(java.io.File file) throws IOException {
        Map<String, Map<String, List<Map<String, Object>>>> dbs = JSON.readValue(file, Map.class);
        synchronized (store) {
            dbs.forEach((name, collections) -> {
                Database db = store.databases.containsKey(name) ? store.db(name) : store.createDatabase(name);
                collections.forEach((coll, docs) -> docs.forEach(db.collectionOrCreate(coll, false)::insert));
            });
        }
    }

    /** Listens on 127.0.0.1 at port (0 takes a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    sockets.add(s);
                    Thread t = new Thread(() -> serve(s));
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException closed) {
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        for (Socket s : sockets) {
            s.close();
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            in.mark(VST.length);
            if (Arrays.equals(in.readNBytes(VST.length), VST)) {
                while (vst(in, out)) {
                }
            } else {
                in.reset();
                while (http(in, out)) {
                }
            }
        } catch (IOException closed) {
        } finally {
            sockets.remove(socket);
        }
    }

    /** One HTTP/1.1 request and its answer; false at the end of the stream. */
    private boolean http(InputStream in, OutputStream out) throws IOException {
        String line = readLine(in);
        if (line == null) {
            return false;
        }
        String[] request = line.split(" ");
        int length = 0;
        for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
            if (h.regionMatches(true, 0, "content-length:", 0, 15)) {
                length = Integer.parseInt(h.substring(15).trim());
            }
        }
        byte[] body = in.readNBytes(length);
        String path = request[1];
        Map<String, String> query = new HashMap<>();
        int q = path.indexOf('?');
        if (q >= 0) {
            for (String pair : path.substring(q + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
            path = path.substring(0, q);
        }
        String db = "_system";
        if (path.startsWith("/_db/")) {
            int end = path.indexOf('/', 5) < 0 ? path.length() : path.indexOf('/', 5);
            db = decode(path.substring(5, end));
            path = path.substring(end);
        }
        Reply reply = handle(request[0], db, path, query, length == 0 ? null : new String(body, StandardCharsets.UTF_8));
        byte[] bytes = ((String) reply.body).getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + reply.code + " \r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
        return true;
    }

    /** One VelocyStream message (its chunks come one after another) and its answer in one chunk. */
    private boolean vst(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        long id = 0;
        for (int i = 0, chunks = 1; i < chunks; i++) {
            ByteBuffer head = ByteBuffer.wrap(in.readNBytes(16)).order(ByteOrder.LITTLE_ENDIAN);
            if (head.limit() < 16) {
                return false;
            }
            int length = head.getInt();
            int chunkX = head.getInt();
            id = head.getLong();
            if (i == 0 && (chunks = chunkX >> 1) > 1) {
                in.readNBytes(8);
                length -= 8;
            }
            message.write(in.readNBytes(length - 16));
        }
        byte[] bytes = message.toByteArray();
        VPackSlice head = new VPackSlice(bytes);
        Reply reply;
        if (head.get(1).getAsInt() == 1000) {
            reply = new Reply(200, null);
        } else {
            Map<String, String> query = new HashMap<>();
            for (Iterator<Map.Entry<String, VPackSlice>> it = head.get(5).objectIterator(); it.hasNext(); ) {
                Map.Entry<String, VPackSlice> e = it.next();
                query.put(e.getKey(), e.getValue().getAsString());
            }
            String body = bytes.length > head.getByteSize() ? VPACK.toJson(new VPackSlice(bytes, head.getByteSize()), true) : null;
            reply = handle(METHODS[head.get(3).getAsInt()], head.get(2).getAsString(), head.get(4).getAsString(), query, body);
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(vpack("[1,2," + reply.code + ",{}]"));
        if (reply.body != null) {
            content.write(vpack((String) reply.body));
        }
        ByteBuffer chunk = ByteBuffer.allocate(16 + content.size()).order(ByteOrder.LITTLE_ENDIAN);
        chunk.putInt(16 + content.size()).putInt(3).putLong(id).put(content.toByteArray());
        out.write(chunk.array());
        out.flush();
        return true;
    }

    private static byte[] vpack(String json) {
        VPackSlice s = VPACK.fromJson(json, true);
        return Arrays.copyOfRange(s.getBuffer(), s.getStart(), s.getStart() + s.getByteSize());
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return null;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Answers one request (body as JSON text) with the answer's body as JSON text. */
    private Reply handle(String method, String dbName, String path, Map<String, String> q, String json) {
        synchronized (store) {
            try {
                String[] p = path.split("/");
                for (int i = 0; i < p.length; i++) {
                    p[i] = decode(p[i]);
                }
                if (p.length < 3 || !p[1].equals("_api")) {
                    throw new DbError(404, 404, "unknown path '" + path + "'");
                }
                Reply r = route(method + " " + p[2] + "/" + (p.length - 3), store.db(dbName), p, q,
                        json == null ? null : JSON.readValue(json, Object.class));
                return new Reply(r.code, JSON.writeValueAsString(r.body));
            } catch (DbError e) {
                return error(e.code, e.errorNum, e.getMessage());
            } catch (JsonProcessingException e) {
                return error(400, 600, "VPackError: " + e.getOriginalMessage());
            } catch (RuntimeException e) {
                return error(500, 4, String.valueOf(e));
            }
        }
    }

    private static Reply error(int code, int errorNum, String message) {
        try {
            return new Reply(code, JSON.writeValueAsString(failure(new DbError(code, errorNum, message))));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> failure(DbError e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", true);
        m.put("code", e.code);
        m.put("errorNum", e.errorNum);
        m.put("errorMessage", e.getMessage());
        return m;
    }

    /** route is "METHOD resource/number of segments after it"; p[3..] are those segments. */
    private Reply route(String route, Database db, String[] p, Map<String, String> q, Object body) {
        Map<String, Object> b = body instanceof Map ? (Map<String, Object>) body : null;
        int written = flag(q, "waitForSync", false) ? 201 : 202;
        switch (route) {
            case "GET version/0":
                // This answer is fixed: the same server name, version and license come back every
                // time, where a real server reports its own build.
                return new Reply(200, map("server", "arango", "version", "3.3.0", "license", "community"));
            case "GET database/1":
                if (!p[3].equals("current")) {
                    break;
                }
                return answer(200, "result", map("id", db.name, "name", db.name, "path", "/" + db.name, "isSystem", db.name.equals("_system")));
            case "POST database/0":
                store.createDatabase((String) b.get("name"));
                return answer(201, "result", true);
            case "DELETE database/1":
                store.dropDatabase(p[3]);
                return answer(200, "result", true);
            case "POST collection/0":
                return info(db.createCollection((String) b.get("name"), ((Number) b.getOrDefault("type", 2L)).intValue() == 3));
            case "GET collection/1":
                return info(db.collection(p[3]));
            case "PUT collection/2":
                if (!p[4].equals("truncate")) {
                    break;
                }
                db.collection(p[3]).truncate();
                return info(db.collection(p[3]));
            case "DELETE collection/1":
                db.collection(p[3]);
                db.collections.remove(p[3]);
                return answer(200, "id", p[3]);
            case "POST index/0":
                return index(db.collection(q.get("collection")), b);
            case "POST document/1": {
                Collection c = db.collection(p[3]);
                return new Reply(written, each(body, d -> {
                    Map<String, Object> doc = c.insert((Map<String, Object>) d);
                    return result(doc, doc, null, q);
                }));
            }
            case "PUT document/1": {
                Collection c = db.collection(p[3]);
                if (flag(q, "onlyget", false)) {
                    return new Reply(200, each(body, k -> c.existing(key(k))));
                }
                return new Reply(written, each(body, d -> change(c, key(d), (Map<String, Object>) d, q, true)));
            }
            case "PATCH document/1": {
                Collection c = db.collection(p[3]);
                return new Reply(written, each(body, d -> change(c, key(d), (Map<String, Object>) d, q, false)));
            }
            case "DELETE document/1": {
                Collection c = db.collection(p[3]);
                return new Reply(written == 201 ? 200 : 202, each(body, k -> {
                    Map<String, Object> old = c.remove(key(k));
                    return result(old, null, old, q);
                }));
            }
            case "GET document/2":
                return new Reply(200, db.collection(p[3]).existing(p[4]));
            case "PUT document/2":
            case "PATCH document/2":
                return new Reply(written, change(db.collection(p[3]), p[4], b, q, route.startsWith("PUT")));
            case "DELETE document/2": {
                Map<String, Object> old = db.collection(p[3]).remove(p[4]);
                return new Reply(written == 201 ? 200 : 202, result(old, null, old, q));
            }
            case "POST gharial/0":
                return createGraph(db, b);
            case "GET gharial/1":
                return answer(200, "graph", db.graph(p[3]));
            case "DELETE gharial/1":
                db.graph(p[3]);
                db.graphs.remove(p[3]);
                return answer(202, "removed", true);
            case "POST gharial/3":
            case "GET gharial/4":
            case "PUT gharial/4":
            case "PATCH gharial/4":
            case "DELETE gharial/4":
                return graphDocument(route.substring(0, route.indexOf(' ')), db, p, q, b, written);
            case "POST cursor/0":
                return query(db, b);
            case "PUT cursor/1":
                return new Reply(200, batch(cursor(p[3]), 200));
            case "DELETE cursor/1":
                cursors.remove(cursor(p[3]).id);
                return answer(202, "id", p[3]);
        }
        throw new DbError(404, 404, "unknown path '" + String.join("/", p) + "'");
    }

    private static boolean flag(Map<String, String> q, String name, boolean byDefault) {
        return q.containsKey(name) ? Boolean.parseBoolean(q.get(name)) : byDefault;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    /** The pairs with error:false and code, as the server answers outside the document API. */
    private static Reply answer(int code, Object... pairs) {
        Map<String, Object> m = map(pairs);
        m.put("error", false);
        m.put("code", code);
        return new Reply(code, m);
    }

    private static Reply info(Collection c) {
        // Here the collection's name doubles as its id and waitForSync always reads false, whereas
        // the real server gives each collection a numeric id and reports that collection's own
        // waitForSync setting.
        return answer(200, "id", c.name, "name", c.name, "waitForSync", false, "isVolatile", false,
                "isSystem", c.name.startsWith("_"), "status", 3, "type", c.edge ? 3 : 2);
    }

    /** Records the index; an equal one already there is answered as not newly created. */
    private static Reply index(Collection c, Map<String, Object> spec) {
        // Index specs are only kept in a list and matched as whole equal maps; nothing consults
        // them, so a unique index here does not reject a duplicate value as it does on the real
        // server, and ids simply count from 1 in the order the specs were recorded.
        int n = c.indexes.indexOf(spec);
        boolean created = n < 0;
        if (created) {
            c.indexes.add(spec);
            n = c.indexes.size() - 1;
        }
        Map<String, Object> m = new LinkedHashMap<>(spec);
        m.put("id", c.name + "/" + (n + 1));
        m.put("isNewlyCreated", created);
        m.put("error", false);
        m.put("code", created ? 201 : 200);
        return new Reply(created ? 201 : 200, m);
    }

    /** One operation, or the same on every item of a list with the failures answered in place. */
    private static Object each(Object body, Function<Object, Object> op) {
        if (!(body instanceof List)) {
            return op.apply(body);
        }
        List<Object> out = new ArrayList<>();
        for (Object item : (List<Object>) body) {
            try {
                out.add(op.apply(item));
            } catch (DbError e) {
                out.add(failure(e));
            }
        }
        return out;
    }

    private static String key(Object item) {
        return item instanceof Map ? (String) ((Map<String, Object>) item).get("_key") : (String) item;
    }

    /** {_id, _key, _rev[, _oldRev][, new][, old]} for a written document. */
    private static Map<String, Object> result(Map<String, Object> doc, Map<String, Object> now, Map<String, Object> old, Map<String, String> q) {
        Map<String, Object> m = map("_id", doc.get("_id"), "_key", doc.get("_key"), "_rev", doc.get("_rev"));
        if (now != null && old != null) {
            m.put("_oldRev", old.get("_rev"));
        }
        if (now != null && flag(q, "returnNew", false)) {
            m.put("new", now);
        }
        if (old != null && flag(q, "returnOld", false)) {
            m.put("old", old);
        }
        return m;
    }

    private static Map<String, Object> change(Collection c, String key, Map<String, Object> with, Map<String, String> q, boolean replace) {
        Map<String, Object> old = c.existing(key);
        Map<String, Object> doc = replace ? c.replace(key, with)
                : c.update(key, with, flag(q, "keepNull", true), flag(q, "mergeObjects", true));
        return result(doc, doc, old, q);
    }

    private static Reply createGraph(Database db, Map<String, Object> b) {
        String name = (String) b.get("name");
        if (db.graphs.containsKey(name)) {
            throw new DbError(409, 1925, "graph already exists");
        }
        List<Object> defs = (List<Object>) Store.copy(b.getOrDefault("edgeDefinitions", new ArrayList<>()));
        List<Object> orphans = (List<Object>) Store.copy(b.getOrDefault("orphanCollections", new ArrayList<>()));
        for (Object o : defs) {
            Map<String, Object> def = (Map<String, Object>) o;
            db.collectionOrCreate((String) def.get("collection"), true);
            for (String side : new String[]{"from", "to"}) {
                for (Object v : (List<Object>) def.get(side)) {
                    db.collectionOrCreate((String) v, false);
                }
            }
        }
        for (Object v : orphans) {
            db.collectionOrCreate((String) v, false);
        }
        Map<String, Object> graph = map("name", name, "edgeDefinitions", defs, "orphanCollections", orphans);
        db.graphs.put(name, graph);
        return answer(202, "graph", graph);
    }

    /** gharial/{graph}/vertex|edge/{collection}[/{key}]: documents of a collection the graph uses. */
    private static Reply graphDocument(String method, Database db, String[] p, Map<String, String> q, Map<String, Object> b, int written) {
        Map<String, Object> graph = db.graph(p[3]);
        String kind = p[4];
        List<Object> edges = new ArrayList<>();
        List<Object> vertices = new ArrayList<>((List<Object>) graph.get("orphanCollections"));
        for (Object o : (List<Object>) graph.get("edgeDefinitions")) {
            Map<String, Object> def = (Map<String, Object>) o;
            edges.add(def.get("collection"));
            vertices.addAll((List<Object>) def.get("from"));
            vertices.addAll((List<Object>) def.get("to"));
        }
        if (kind.equals("edge") && !edges.contains(p[5])) {
            throw new DbError(404, 1930, "edge collection not used in graph");
        }
        if (!kind.equals("edge") && !(kind.equals("vertex") && vertices.contains(p[5]))) {
            throw new DbError(404, 1926, "vertex collection does not exist or is not part of the graph");
        }
        Collection c = db.collection(p[5]);
        switch (method) {
            case "POST":
                // Only the existence of both endpoint documents is checked here, and only when
                // both are strings; the real graph API also rejects an edge whose endpoints lie in
                // collections outside that edge definition's from and to lists.
                if (c.edge && b.get("_from") instanceof String && b.get("_to") instanceof String
                        && (db.document((String) b.get("_from")) == null || db.document((String) b.get("_to")) == null)) {
                    throw new DbError(404, 1202, "document not found");
                }
                Map<String, Object> doc = c.insert(b);
                return answer(written, kind, result(doc, null, null, q));
            case "GET":
                return answer(200, kind, c.existing(p[6]));
            case "PUT":
            case "PATCH":
                return answer(written, kind, change(c, p[6], b, q, method.equals("PUT")));
            default:
                String id = (String) c.remove(p[6]).get("_id");
                if (!c.edge) {
                    for (Object e : edges) {
                        Collection ec = db.collections.get(e);
                        if (ec != null) {
                            ec.docs.values().removeIf(d -> id.equals(d.get("_from")) || id.equals(d.get("_to")));
                        }
                    }
                }
                return answer(written == 201 ? 200 : 202, "removed", true);
        }
    }

    private Reply query(Database db, Map<String, Object> b) {
        Object text = b.get("query");
        if (!(text instanceof String) || ((String) text).trim().isEmpty()) {
            throw new DbError(400, 1502, "query is empty");
        }
        Map<String, Object> bindVars = (Map<String, Object>) b.getOrDefault("bindVars", new LinkedHashMap<>());
        List<Object> results = Aql.execute(store, db, (String) text, bindVars == null ? new LinkedHashMap<>() : bindVars);
        Cursor c = new Cursor();
        c.id = String.valueOf(++cursorIds);
        c.rest = new ArrayList<>(results);
        c.count = Boolean.TRUE.equals(b.get("count")) ? results.size() : null;
        c.batchSize = b.get("batchSize") instanceof Number ? ((Number) b.get("batchSize")).intValue() : 1000;
        c.ttl = b.get("ttl") instanceof Number ? ((Number) b.get("ttl")).longValue() : 30;
        return new Reply(201, batch(c, 201));
    }

    /** The cursor with that id, after dropping those unused for longer than their ttl. */
    private Cursor cursor(String id) {
        long now = System.currentTimeMillis();
        cursors.values().removeIf(c -> c.expires < now);
        Cursor c = cursors.get(id);
        if (c == null) {
            throw new DbError(404, 1600, "cursor not found");
        }
        return c;
    }

    /** The next batch; the cursor is kept while more is left. */
    private Map<String, Object> batch(Cursor c, int code) {
        List<Object> part = c.rest.subList(0, Math.min(c.batchSize, c.rest.size()));
        Map<String, Object> m = map("result", new ArrayList<>(part));
        part.clear();
        m.put("hasMore", !c.rest.isEmpty());
        if (c.rest.isEmpty()) {
            cursors.remove(c.id);
        } else {
            m.put("id", c.id);
            c.expires = System.currentTimeMillis() + c.ttl * 1000;
            cursors.put(c.id, c);
        }
        if (c.count != null) {
            m.put("count", c.count);
        }
        m.put("cached", false);
        m.put("extra", map("warnings", new ArrayList<>()));
        m.put("error", false);
        m.put("code", code);
        return m;
    }
}
