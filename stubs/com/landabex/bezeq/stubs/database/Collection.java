/*
 * Keeps one collection's documents in memory by key and gives each stored version its _key, its
 * _id and a fresh _rev.
 */
package com.landabex.bezeq.stubs.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the database server: one collection of documents (or edges), keyed by _key, in
 * insertion order. Every stored document carries _key, _id and _rev; edges carry _from and _to.
 */
public class Collection {

    public final String database;
    public final String name;
    public final boolean edge;
    public final Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
    /** The index descriptions asked for, recorded only. */
    public final List<Map<String, Object>> indexes = new ArrayList<>();
    private long keys = 0;
    private static long revs = 0;

    public Collection(String database, String name, boolean edge) {
        this.database = database;
        this.name = name;
        this.edge = edge;
    }

    public Map<String, Object> get(String key) {
        return docs.get(key);
    }

    public Map<String, Object> existing(String key) {
        Map<String, Object> doc = docs.get(key);
        if (doc == null) {
            throw new DbError(404, 1202, "document not found");
        }
        return doc;
    }

    /** Stores a copy of doc and returns the stored document. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> insert(Map<String, Object> doc) {
        Map<String, Object> stored = (Map<String, Object>) Store.copy(doc);
        Object key = stored.get("_key");
        if (key == null) {
            do {
                key = String.valueOf(++keys);
            } while (docs.containsKey(key));
        } else if (!(key instanceof String) || ((String) key).isEmpty()) {
            // The server also rejects keys that are too long or that hold characters outside its
            // allowed set, but this stub accepts any non-empty string.
            throw new DbError(400, 1221, "illegal document key");
        } else if (docs.containsKey(key)) {
            throw new DbError(409, 1210, "unique constraint violated - in index primary of type primary over '_key'; conflicting key: " + key);
        }
        checkEdge(stored);
        stored.put("_key", key);
        stored.put("_id", name + "/" + key);
        stored.put("_rev", newRev());
        docs.put((String) key, stored);
        return stored;
    }

    /** Merges patch into the stored document: nested objects merge, nulls remove when !keepNull. */
    public Map<String, Object> update(String key, Map<String, Object> patch, boolean keepNull) {
        return update(key, patch, keepNull, true);
    }

    /** As update, but with !mergeObjects an object in patch replaces the stored one whole. */
    public Map<String, Object> update(String key, Map<String, Object> patch, boolean keepNull, boolean mergeObjects) {
        Map<String, Object> doc = existing(key);
        Map<String, Object> next = merge(doc, patch, keepNull, mergeObjects);
        return store(key, next);
    }

    public Map<String, Object> replace(String key, Map<String, Object> with) {
        existing(key);
        Map<String, Object> next = new LinkedHashMap<>();
        with.forEach((k, v) -> next.put(k, Store.copy(v)));
        return store(key, next);
    }

    public Map<String, Object> remove(String key) {
        Map<String, Object> doc = existing(key);
        docs.remove(key);
        return doc;
    }

    public void truncate() {
        docs.clear();
    }

    private Map<String, Object> store(String key, Map<String, Object> next) {
        next.remove("_key");
        next.remove("_id");
        next.remove("_rev");
        Map<String, Object> stored = new LinkedHashMap<>();
        stored.put("_key", key);
        stored.put("_id", name + "/" + key);
        stored.put("_rev", newRev());
        stored.putAll(next);
        checkEdge(stored);
        docs.put(key, stored);
        return stored;
    }

    private void checkEdge(Map<String, Object> doc) {
        // The server also requires _from and _to to be document handles of the form
        // collection/key, but here any string passes.
        if (edge && (!(doc.get("_from") instanceof String) || !(doc.get("_to") instanceof String))) {
            throw new DbError(400, 1233, "edge attribute missing or invalid");
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> base, Map<String, Object> patch, boolean keepNull, boolean mergeObjects) {
        Map<String, Object> out = (Map<String, Object>) Store.copy(base);
        for (Map.Entry<String, Object> e : patch.entrySet()) {
            Object v = e.getValue();
            Object old = out.get(e.getKey());
            if (v == null && !keepNull) {
                out.remove(e.getKey());
            } else if (mergeObjects && v instanceof Map && old instanceof Map) {
                out.put(e.getKey(), merge((Map<String, Object>) old, (Map<String, Object>) v, keepNull, true));
            } else {
                out.put(e.getKey(), Store.copy(v));
            }
        }
        return out;
    }

    private static synchronized String newRev() {
        return "_r" + Long.toString(++revs, 36);
    }
}
