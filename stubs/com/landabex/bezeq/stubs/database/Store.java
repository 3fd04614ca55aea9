package com.landabex.bezeq.stubs.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the database server: the in-memory databases. Documents are plain JSON trees
 * (LinkedHashMap, ArrayList, String, Long, Double, Boolean, null). Callers hold the Store's lock
 * (synchronized on it) for the whole of a request.
 */
public class Store {

    public final Map<String, Database> databases = new LinkedHashMap<>();

    public Store() {
        databases.put("_system", new Database("_system"));
    }

    public synchronized Database db(String name) {
        Database db = databases.get(name);
        if (db == null) {
            throw new DbError(404, 1228, "database not found");
        }
        return db;
    }

    public synchronized Database createDatabase(String name) {
        if (databases.containsKey(name)) {
            throw new DbError(409, 1207, "duplicate name");
        }
        Database db = new Database(name);
        databases.put(name, db);
        return db;
    }

    public synchronized void dropDatabase(String name) {
        if (databases.remove(name) == null) {
            throw new DbError(404, 1228, "database not found");
        }
    }

    /** A deep copy of a JSON tree. */
    @SuppressWarnings("unchecked")
    public static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((k, v) -> out.put(k, copy(v)));
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            ((List<Object>) value).forEach(v -> out.add(copy(v)));
            return out;
        }
        return value;
    }
}
