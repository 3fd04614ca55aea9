package com.landabex.bezeq.stubs.database;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the database server: one database with its collections and graph definitions.
 * A graph is kept as the server describes it: {name, edgeDefinitions: [{collection, from: [..],
 * to: [..]}], orphanCollections: [..]}.
 */
public class Database {

    public final String name;
    public final Map<String, Collection> collections = new LinkedHashMap<>();
    public final Map<String, Map<String, Object>> graphs = new LinkedHashMap<>();

    public Database(String name) {
        this.name = name;
    }

    public Collection collection(String name) {
        Collection c = collections.get(name);
        if (c == null) {
            throw new DbError(404, 1203, "collection or view not found: " + name);
        }
        return c;
    }

    public Collection createCollection(String name, boolean edge) {
        if (collections.containsKey(name)) {
            throw new DbError(409, 1207, "duplicate name: " + name);
        }
        Collection c = new Collection(this.name, name, edge);
        collections.put(name, c);
        return c;
    }

    /** The collection, created as a document collection (or edge one) when it does not exist. */
    public Collection collectionOrCreate(String name, boolean edge) {
        Collection c = collections.get(name);
        return c != null ? c : createCollection(name, edge);
    }

    /** The document with the id "collection/key", or null. */
    public Map<String, Object> document(String id) {
        int slash = id == null ? -1 : id.indexOf('/');
        if (slash < 0) {
            return null;
        }
        Collection c = collections.get(id.substring(0, slash));
        return c == null ? null : c.get(id.substring(slash + 1));
    }

    public Map<String, Object> graph(String name) {
        Map<String, Object> g = graphs.get(name);
        if (g == null) {
            throw new DbError(404, 1924, "graph '" + name + "' not found");
        }
        return g;
    }
}
