package com.landabex.bezeq.stubs.database;

import static com.landabex.bezeq.stubs.database.AqlFunctions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for the database server: the AQL engine. A tokenizer and a recursive-descent parser turn
 * the query into closures over a variable scope, which then run against the in-memory documents.
 * Errors are thrown as the server answers them. The caller holds the Store's lock.
 */
public class Aql {

    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList(("FOR RETURN FILTER SORT LIMIT LET"
            + " COLLECT INTO WITH ASC DESC IN NOT AND OR LIKE NULL TRUE FALSE INSERT UPDATE REPLACE REMOVE UPSERT"
            + " OUTBOUND INBOUND ANY ALL NONE GRAPH DISTINCT AGGREGATE PRUNE SHORTEST_PATH").split(" ")));
    private static final List<String> OPS = Arrays.asList("||", "&&", "==", "!=", "=~", "!~", "<", "<=", ">", ">=",
            "..", "+", "-", "*", "/", "%");
    private static final String[][] LEVELS = {{"||"}, {"&&"}, {"==", "!=", "LIKE", "NOT LIKE", "=~", "!~"},
            {"IN", "NOT IN"}, {"<", "<=", ">", ">="}, {".."}, {"+", "-"}, {"*", "/", "%"}};
    private static final String ELEMENT = "\0";

    private final Database db;
    private final Map<String, Object> bindVars;
    private final String text;
    private final List<Tok> toks = new ArrayList<>();
    private final Set<String> declared = new LinkedHashSet<>();
    private final Set<String> collections = new LinkedHashSet<>();
    private Set<String> vars = new HashSet<>();
    private Set<String> level = vars;
    private boolean noIn;
    private int at;

    private Aql(Database db, String text, Map<String, Object> bindVars) {
        this.db = db;
        this.text = text;
        this.bindVars = bindVars == null ? Collections.emptyMap() : bindVars;
    }

    /** Parses the query, checks its bind parameters and collections, and returns its rows. */
    public static List<Object> execute(Store store, Database db, String query, Map<String, Object> bindVars) {
        Aql aql = new Aql(db, query, bindVars);
        aql.tokenize();
        Query q = aql.body();
        if (aql.peek().kind != 'e') {
            throw aql.syntax(aql.peek());
        }
        for (String name : aql.declared) {
            if (!aql.bindVars.containsKey(name)) {
                throw new DbError(400, 1551, "no value specified for declared bind parameter '" + name + "'");
            }
        }
        for (String name : aql.bindVars.keySet()) {
            if (!aql.declared.contains(name)) {
                throw new DbError(400, 1552, "bind parameter '" + name + "' was not declared in the query");
            }
        }
        aql.collections.forEach(db::collection);
        return q.run(new Sc(null, null, null));
    }

    // ---- tokens

    private static final class Tok {
        final char kind; // i identifier, n quoted name, s string, d number, @ bind parameter, o operator, e end, x bad
        final String s;
        final Object val;
        final int pos;

        Tok(char kind, String s, Object val, int pos) {
            this.kind = kind;
            this.s = s;
            this.val = val;
            this.pos = pos;
        }
    }

    private void tokenize() {
        int i = 0, n = text.length();
        while (true) {
            while (i < n) {
                if (Character.isWhitespace(text.charAt(i))) {
                    i++;
                } else if (text.startsWith("//", i)) {
                    while (i < n && text.charAt(i) != '\n') {
                        i++;
                    }
                } else if (text.startsWith("/*", i)) {
                    int e = text.indexOf("*/", i + 2);
                    if (e < 0) {
                        throw syntax(new Tok('x', "", null, i));
                    }
                    i = e + 2;
                } else {
                    break;
                }
            }
            if (i >= n) {
                toks.add(new Tok('e', "", null, n));
                return;
            }
            int s = i;
            char c = text.charAt(i);
            if (c == '"' || c == '\'') {
                StringBuilder b = new StringBuilder();
                for (i++; ; ) {
                    if (i >= n) {
                        throw syntax(new Tok('x', "", null, s));
                    }
                    char d = text.charAt(i++);
                    if (d == c) {
                        break;
                    }
                    if (d == '\\' && i < n) {
                        d = text.charAt(i++);
                        int k = "ntrbf".indexOf(d);
                        if (k >= 0) {
                            d = "\n\t\r\b\f".charAt(k);
                        } else if (d == 'u' && i + 4 <= n) {
                            d = (char) Integer.parseInt(text.substring(i, i + 4), 16);
                            i += 4;
                        }
                    }
                    b.append(d);
                }
                toks.add(new Tok('s', b.toString(), b.toString(), s));
            } else if (Character.isDigit(c)) {
                boolean dbl = false;
                while (i < n && Character.isDigit(text.charAt(i))) {
                    i++;
                }
                if (i + 1 < n && text.charAt(i) == '.' && Character.isDigit(text.charAt(i + 1))) {
                    dbl = true;
                    for (i++; i < n && Character.isDigit(text.charAt(i)); i++) {
                    }
                }
                if (i < n && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
                    int j = i + 1 < n && (text.charAt(i + 1) == '+' || text.charAt(i + 1) == '-') ? i + 2 : i + 1;
                    if (j < n && Character.isDigit(text.charAt(j))) {
                        dbl = true;
                        for (i = j; i < n && Character.isDigit(text.charAt(i)); i++) {
                        }
                    }
                }
                String num = text.substring(s, i);
                Object v = dbl || num.length() > 18 ? num(Double.parseDouble(num)) : (Object) Long.parseLong(num);
                toks.add(new Tok('d', num, v, s));
            } else if (c == '@' || Character.isLetter(c) || c == '_' || c == '$') {
                i += c == '@' && i + 1 < n && text.charAt(i + 1) == '@' ? 2 : c == '@' ? 1 : 0;
                int b = i;
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '$')) {
                    i++;
                }
                if (b == i) {
                    throw syntax(new Tok('x', "", null, s));
                }
                toks.add(c == '@' ? new Tok('@', text.substring(s + 1, i), null, s) : new Tok('i', text.substring(s, i), null, s));
            } else if (c == '`' || c == '\u00b4') {
                int e = text.indexOf(c, i + 1);
                if (e < 0) {
                    throw syntax(new Tok('x', "", null, s));
                }
                toks.add(new Tok('n', text.substring(i + 1, e), null, s));
                i = e + 1;
            } else {
                String two = i + 1 < n ? text.substring(i, i + 2) : "";
                if (OPS.contains(two) || two.equals("::")) {
                    i += 2;
                } else if ("=<>!+-*/%?:,.()[]{}".indexOf(c) >= 0) {
                    i++;
                } else {
                    throw syntax(new Tok('x', "", null, s));
                }
                toks.add(new Tok('o', text.substring(s, i), null, s));
            }
        }
    }

    private DbError syntax(Tok t) {
        String what = t.kind == 'e' ? "end of query string" : t.kind == 'd' ? "number" : t.kind == 's' ? "quoted string"
                : t.kind == '@' ? "bind parameter" : t.kind == 'o' ? "'" + t.s + "'" : t.kind == 'x' ? "invalid token"
                : t.kind == 'i' && RESERVED.contains(t.s.toUpperCase()) ? t.s.toUpperCase() + " keyword" : "identifier";
        String near = text.substring(t.pos);
        near = near.length() > 32 ? near.substring(0, 32) + "..." : near;
        int line = 1, col = 1;
        for (int i = 0; i < t.pos; i++) {
            col = text.charAt(i) == '\n' ? 1 : col + 1;
            line += text.charAt(i) == '\n' ? 1 : 0;
        }
        return new DbError(400, 1501, "syntax error, unexpected " + what + " near '" + near + "' at position " + line + ":" + col);
    }

    private Tok peek() {
        return toks.get(at);
    }

    private Tok peek(int k) {
        return toks.get(Math.min(at + k, toks.size() - 1));
    }

    private Tok next() {
        Tok t = toks.get(at);
        at += t.kind == 'e' ? 0 : 1;
        return t;
    }

    private static boolean is(Tok t, String s) {
        return t.kind == 'o' ? t.s.equals(s) : t.kind == 'i' && t.s.equalsIgnoreCase(s);
    }

    private boolean accept(String s) {
        if (is(peek(), s)) {
            at++;
            return true;
        }
        return false;
    }

    private void expect(String s) {
        if (!accept(s)) {
            throw syntax(peek());
        }
    }

    private String name() {
        Tok t = peek();
        if (t.kind == 'n' || t.kind == 'i' && !RESERVED.contains(t.s.toUpperCase())) {
            at++;
            return t.s;
        }
        throw syntax(t);
    }

    private String collection() {
        Tok t = peek();
        String c;
        if (t.kind == '@' && t.s.startsWith("@")) {
            at++;
            declared.add(t.s);
            c = String.valueOf(bindVars.get(t.s));
        } else {
            c = name();
        }
        collections.add(c);
        return c;
    }

    // ---- queries and their operations

    private interface E {
        Object ev(Sc s);
    }

    private interface Op {
        List<Sc> run(List<Sc> rows, Sc base);
    }

    /** A variable scope: one variable and the scope it extends. */
    private static final class Sc {
        final String n;
        final Object v;
        final Sc up;

        Sc(String n, Object v, Sc up) {
            this.n = n;
            this.v = v;
            this.up = up;
        }

        Object get(String name) {
            for (Sc s = this; s != null; s = s.up) {
                if (name.equals(s.n)) {
                    return s.v;
                }
            }
            return null;
        }

        Map<String, Object> vars(Sc base, List<String> keep) {
            List<Sc> chain = new ArrayList<>();
            for (Sc s = this; s != base && s != null; s = s.up) {
                chain.add(s);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            for (int i = chain.size() - 1; i >= 0; i--) {
                if (keep == null || keep.contains(chain.get(i).n)) {
                    out.put(chain.get(i).n, chain.get(i).v);
                }
            }
            return out;
        }
    }

    private static final class Query {
        final List<Op> ops = new ArrayList<>();
        E ret;
        boolean distinct;
        boolean writes;

        List<Object> run(Sc base) {
            List<Sc> rows = new ArrayList<>(Collections.singletonList(base));
            for (Op op : ops) {
                rows = op.run(rows, base);
            }
            List<Object> out = new ArrayList<>();
            Set<Object> seen = new TreeSet<>(AqlFunctions::compare);
            for (Sc s : ret == null ? Collections.<Sc>emptyList() : rows) {
                Object v = ret.ev(s);
                if (!distinct || seen.add(v)) {
                    out.add(v);
                }
            }
            return out;
        }
    }

    private Query body() {
        Set<String> savedVars = vars, savedLevel = level;
        vars = new HashSet<>(vars);
        level = new HashSet<>(vars);
        Query q = new Query();
        if (at == 0 && accept("WITH")) {
            do {
                collection();
            } while (accept(","));
        }
        while (q.ret == null) {
            Tok t = peek();
            switch (t.kind == 'i' ? t.s.toUpperCase() : "") {
                case "FOR":
                    q.ops.add(forOp());
                    continue;
                case "LET":
                    q.ops.add(letOp());
                    continue;
                case "FILTER":
                    next();
                    E cond = expr();
                    q.ops.add((rows, base) -> {
                        List<Sc> out = new ArrayList<>();
                        rows.stream().filter(s -> truthy(cond.ev(s))).forEach(out::add);
                        return out;
                    });
                    continue;
                case "SORT":
                    q.ops.add(sortOp());
                    continue;
                case "LIMIT":
                    q.ops.add(limitOp());
                    continue;
                case "COLLECT":
                    q.ops.add(collectOp());
                    continue;
                // UPSERT is listed as reserved but has no case in this switch, so a query using it
                // ends in a syntax error in this stub, while the server runs it.
                case "INSERT":
                case "UPDATE":
                case "REPLACE":
                case "REMOVE":
                    q.ops.add(modifyOp(t.s.toUpperCase()));
                    // The server restricts reading or modifying a collection again after it has
                    // been modified in the same query. Nothing here checks that, so such queries
                    // run in this stub.
                    q.writes = true;
                    continue;
                case "RETURN":
                    next();
                    q.distinct = accept("DISTINCT");
                    q.ret = expr();
                    continue;
                default:
            }
            break;
        }
        if (q.ret == null && !q.writes) {
            throw syntax(peek());
        }
        vars = savedVars;
        level = savedLevel;
        return q;
    }

    private E options() {
        return accept("OPTIONS") ? postfix(primary()) : s -> null;
    }

    private Op forOp() {
        next();
        List<String> names = new ArrayList<>(Collections.singletonList(name()));
        while (accept(",")) {
            names.add(name());
        }
        expect("IN");
        E src = expr();
        // Only the form with a depth before the direction is recognised. The server also accepts a
        // traversal with the depth left out, SHORTEST_PATH forms and a PRUNE clause, all of which
        // end in a syntax error here.
        if (is(peek(), "OUTBOUND") || is(peek(), "INBOUND") || is(peek(), "ANY")) {
            return traversal(names, src);
        }
        options();
        String v = names.get(0);
        vars.add(v);
        return (rows, base) -> {
            List<Sc> out = new ArrayList<>();
            for (Sc s : rows) {
                Object list = src.ev(s);
                if (!(list instanceof List)) {
                    throw new DbError(400, 1563, "collection or array expected as operand to FOR loop; you provided a value of type '"
                            + typeName(list) + "'");
                }
                for (Object x : (List<?>) list) {
                    out.add(new Sc(v, x, s));
                }
            }
            return out;
        };
    }

    @SuppressWarnings("unchecked")
    private Op traversal(List<String> names, E depth) {
        String dir = next().s.toUpperCase();
        E start = expr();
        List<String> colls = new ArrayList<>();
        E graph = null;
        if (accept("GRAPH")) {
            Tok t = next();
            if (t.kind == '@' && !t.s.startsWith("@")) {
                declared.add(t.s);
                graph = s -> bindVars.get(t.s);
            } else if (t.kind == 's' || t.kind == 'i' || t.kind == 'n') {
                graph = s -> t.s;
            } else {
                throw syntax(t);
            }
        } else {
            do {
                colls.add(collection());
            } while (accept(","));
        }
        // Traversal OPTIONS are parsed and then dropped, so settings the server honours, such as
        // breadth-first order or other uniqueness rules, have no effect here. walk always goes
        // depth first and uses each edge once per path.
        options();
        vars.addAll(names);
        E g = graph;
        return (rows, base) -> {
            List<Sc> out = new ArrayList<>();
            for (Sc s : rows) {
                Object d = depth.ev(s);
                List<?> range = d instanceof List && !((List<?>) d).isEmpty() ? (List<?>) d : Collections.singletonList(d);
                List<Collection> edges = new ArrayList<>();
                if (g != null) {
                    for (Object def : (List<Object>) db.graph(toStr(g.ev(s))).get("edgeDefinitions")) {
                        Collection c = db.collections.get(((Map<String, Object>) def).get("collection"));
                        if (c != null) {
                            edges.add(c);
                        }
                    }
                } else {
                    colls.forEach(c -> edges.add(db.collection(c)));
                }
                Object st = start.ev(s);
                Map<String, Object> v = db.document(st instanceof Map ? toStr(((Map<?, ?>) st).get("_id")) : st instanceof String ? (String) st : null);
                if (v != null) {
                    walk(edges, dir, (long) toNumber(range.get(0)), (long) toNumber(range.get(range.size() - 1)), names, s,
                            new ArrayList<>(Collections.singletonList(v)), new ArrayList<>(), out);
                }
            }
            return out;
        };
    }

    /** Depth first, each edge at most once on a path, the way the server traverses by default. */
    @SuppressWarnings("unchecked")
    private void walk(List<Collection> edges, String dir, long min, long max, List<String> names, Sc s,
                      List<Object> vs, List<Object> es, List<Sc> out) {
        Map<String, Object> v = (Map<String, Object>) vs.get(vs.size() - 1);
        if (es.size() >= min) {
            Sc r = new Sc(names.get(0), v, s);
            if (names.size() > 1) {
                r = new Sc(names.get(1), es.isEmpty() ? null : es.get(es.size() - 1), r);
            }
            if (names.size() > 2) {
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("edges", new ArrayList<>(es));
                p.put("vertices", new ArrayList<>(vs));
                r = new Sc(names.get(2), p, r);
            }
            out.add(r);
        }
        if (es.size() >= max || v == null) {
            return;
        }
        Object id = v.get("_id");
        for (Collection c : edges) {
            for (Map<String, Object> e : new ArrayList<>(c.docs.values())) {
                Object to = !dir.equals("INBOUND") && id.equals(e.get("_from")) ? e.get("_to")
                        : !dir.equals("OUTBOUND") && id.equals(e.get("_to")) ? e.get("_from") : null;
                if (to == null || es.contains(e)) {
                    continue;
                }
                vs.add(db.document((String) to));
                es.add(e);
                walk(edges, dir, min, max, names, s, vs, es, out);
                vs.remove(vs.size() - 1);
                es.remove(es.size() - 1);
            }
        }
    }

    private Op letOp() {
        next();
        String n = name();
        expect("=");
        E e = expr();
        vars.add(n);
        return (rows, base) -> {
            List<Sc> out = new ArrayList<>();
            rows.forEach(s -> out.add(new Sc(n, e.ev(s), s)));
            return out;
        };
    }

    private Op sortOp() {
        next();
        List<E> keys = new ArrayList<>();
        List<Boolean> desc = new ArrayList<>();
        do {
            keys.add(expr());
            boolean d = accept("DESC");
            if (!d) {
                accept("ASC");
            }
            desc.add(d);
        } while (accept(","));
        return (rows, base) -> {
            List<Object[]> sorted = new ArrayList<>();
            for (Sc s : rows) {
                Object[] k = new Object[keys.size() + 1];
                for (int i = 0; i < keys.size(); i++) {
                    k[i] = keys.get(i).ev(s);
                }
                k[keys.size()] = s;
                sorted.add(k);
            }
            sorted.sort((a, b) -> {
                for (int i = 0; i < keys.size(); i++) {
                    int c = compare(a[i], b[i]);
                    if (c != 0) {
                        return desc.get(i) ? -c : c;
                    }
                }
                return 0;
            });
            List<Sc> out = new ArrayList<>();
            sorted.forEach(k -> out.add((Sc) k[keys.size()]));
            return out;
        };
    }

    private Op limitOp() {
        next();
        E a = expr();
        E b = accept(",") ? expr() : null;
        return (rows, base) -> {
            long off = b == null ? 0 : (long) toNumber(a.ev(base));
            long count = (long) toNumber((b == null ? a : b).ev(base));
            // The server rejects a negative LIMIT offset or count with an error. This stub instead
            // clamps the offset to zero, and a negative count gives no rows.
            int from = (int) Math.min(Math.max(off, 0), rows.size());
            return new ArrayList<>(rows.subList(from, (int) Math.max(from, Math.min(rows.size(), from + count))));
        };
    }

    private Op collectOp() {
        next();
        List<String> names = new ArrayList<>(), aggNames = new ArrayList<>(), aggFns = new ArrayList<>();
        List<E> exprs = new ArrayList<>(), aggExprs = new ArrayList<>();
        if (!is(peek(), "WITH") && !is(peek(), "AGGREGATE") && !is(peek(), "INTO")) {
            do {
                names.add(name());
                expect("=");
                exprs.add(expr());
            } while (accept(","));
        }
        if (accept("AGGREGATE")) {
            do {
                aggNames.add(name());
                expect("=");
                Tok f = next();
                String fn = f.s.toUpperCase();
                if (!NAMES.contains(fn) && !fn.equals("PUSH")) {
                    throw new DbError(400, 1540, "usage of unknown function '" + fn + "()'");
                }
                aggFns.add(fn);
                expect("(");
                aggExprs.add(expr());
                expect(")");
            } while (accept(","));
        }
        String into = null, count = null;
        E intoExpr = null;
        List<String> keep = null;
        if (accept("INTO")) {
            into = name();
            if (accept("=")) {
                intoExpr = expr();
            } else if (accept("KEEP")) {
                keep = new ArrayList<>();
                do {
                    keep.add(name());
                } while (accept(","));
            }
        }
        if (accept("WITH")) {
            if (!accept("COUNT")) {
                throw syntax(peek());
            }
            expect("INTO");
            count = name();
        }
        options();
        vars = new HashSet<>(level);
        vars.addAll(names);
        vars.addAll(aggNames);
        for (String n : Arrays.asList(into, count)) {
            if (n != null) {
                vars.add(n);
            }
        }
        String intoName = into, countName = count;
        E intoE = intoExpr;
        List<String> kept = keep;
        return (rows, base) -> {
            TreeMap<Object, List<Sc>> groups = new TreeMap<>(AqlFunctions::compare);
            for (Sc s : rows) {
                List<Object> key = new ArrayList<>();
                exprs.forEach(e -> key.add(e.ev(s)));
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(s);
            }
            if (groups.isEmpty() && names.isEmpty()) {
                groups.put(new ArrayList<>(), new ArrayList<>());
            }
            List<Sc> out = new ArrayList<>();
            groups.forEach((key, group) -> {
                Sc r = base;
                for (int i = 0; i < names.size(); i++) {
                    r = new Sc(names.get(i), ((List<?>) key).get(i), r);
                }
                for (int i = 0; i < aggNames.size(); i++) {
                    List<Object> vals = new ArrayList<>();
                    for (Sc s : group) {
                        vals.add(aggExprs.get(i).ev(s));
                    }
                    String fn = aggFns.get(i);
                    r = new Sc(aggNames.get(i), fn.equals("PUSH") ? vals : call(db, fn, Collections.singletonList(vals)), r);
                }
                if (intoName != null) {
                    List<Object> items = new ArrayList<>();
                    group.forEach(s -> items.add(intoE != null ? intoE.ev(s) : s.vars(base, kept)));
                    r = new Sc(intoName, items, r);
                }
                if (countName != null) {
                    r = new Sc(countName, (long) group.size(), r);
                }
                out.add(r);
            });
            return out;
        };
    }

    @SuppressWarnings("unchecked")
    private Op modifyOp(String kind) {
        next();
        boolean savedNoIn = noIn;
        noIn = true;
        E first = expr();
        E with = (kind.equals("UPDATE") || kind.equals("REPLACE")) && accept("WITH") ? expr() : null;
        noIn = savedNoIn;
        if (!accept("IN") && !accept("INTO")) {
            throw syntax(peek());
        }
        String name = collection();
        E options = options();
        vars.add("NEW");
        vars.add("OLD");
        return (rows, base) -> {
            List<Sc> out = new ArrayList<>();
            Collection c = db.collection(name);
            for (Sc s : rows) {
                Object o = options.ev(s);
                // Only keepNull, mergeObjects and ignoreErrors are read from the options. Others
                // the server honours, such as overwrite on INSERT, have no effect here.
                Map<String, Object> opt = o instanceof Map ? (Map<String, Object>) o : Collections.emptyMap();
                try {
                    Object doc = first.ev(s);
                    Map<String, Object> oldDoc = null, newDoc = null;
                    if (kind.equals("INSERT")) {
                        newDoc = c.insert(object(doc));
                    } else {
                        String key = key(doc);
                        oldDoc = c.existing(key);
                        Map<String, Object> patch = kind.equals("REMOVE") ? null : object(with == null ? doc : with.ev(s));
                        boolean keepNull = !Boolean.FALSE.equals(opt.get("keepNull"));
                        if (kind.equals("REMOVE")) {
                            c.remove(key);
                        } else if (kind.equals("REPLACE")) {
                            newDoc = c.replace(key, patch);
                        } else {
                            newDoc = c.update(key, patch, keepNull, !Boolean.FALSE.equals(opt.get("mergeObjects")));
                        }
                    }
                    out.add(new Sc("NEW", newDoc, new Sc("OLD", oldDoc, s)));
                } catch (DbError e) {
                    if (!truthy(opt.get("ignoreErrors"))) {
                        throw e;
                    }
                }
            }
            return out;
        };
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object doc) {
        if (!(doc instanceof Map)) {
            throw new DbError(400, 1227, "invalid document type");
        }
        return (Map<String, Object>) doc;
    }

    private static String key(Object doc) {
        Object k = doc instanceof Map ? ((Map<?, ?>) doc).get("_key") : doc;
        if (k == null && doc instanceof Map) {
            k = ((Map<?, ?>) doc).get("_id");
        }
        if (!(k instanceof String)) {
            throw new DbError(400, 1221, "illegal document key");
        }
        String key = (String) k;
        return key.substring(key.indexOf('/') + 1);
    }

    // ---- expressions

    private E expr() {
        E c = binary(0);
        if (!accept("?")) {
            return c;
        }
        if (accept(":")) {
            E f = expr();
            return s -> {
                Object v = c.ev(s);
                return truthy(v) ? v : f.ev(s);
            };
        }
        E t = expr();
        expect(":");
        E f = expr();
        return s -> truthy(c.ev(s)) ? t.ev(s) : f.ev(s);
    }

    /** The binary operator at token i (canonical form), or null. */
    private String op(int i) {
        Tok t = toks.get(Math.min(i, toks.size() - 1));
        if (t.kind == 'o') {
            return OPS.contains(t.s) ? t.s : null;
        }
        String u = t.kind == 'i' ? t.s.toUpperCase() : "";
        switch (u) {
            case "OR":
                return "||";
            case "AND":
                return "&&";
            case "LIKE":
                return u;
            case "IN":
                return noIn ? null : u;
            case "NOT":
                String o = op(i + 1);
                return "IN".equals(o) || "LIKE".equals(o) ? "NOT " + o : null;
            default:
                return null;
        }
    }

    private static int level(String op) {
        for (int l = 0; l < LEVELS.length; l++) {
            if (Arrays.asList(LEVELS[l]).contains(op)) {
                return l;
            }
        }
        return -1;
    }

    private E binary(int lvl) {
        if (lvl == LEVELS.length) {
            return unary();
        }
        E left = binary(lvl + 1);
        while (true) {
            String op = op(at), q = null;
            Tok t = peek();
            if (op == null && t.kind == 'i' && Arrays.asList("ANY", "ALL", "NONE").contains(t.s.toUpperCase())) {
                String o = op(at + 1);
                if (o != null && level(o) >= 2 && level(o) <= 4) {
                    q = t.s.toUpperCase();
                    op = o;
                }
            }
            if (op == null || level(op) != lvl) {
                return left;
            }
            at += (q != null ? 1 : 0) + (op.startsWith("NOT ") ? 2 : 1);
            E l = left, r = binary(lvl + 1);
            String o = op, quant = q;
            if (op.equals("||")) {
                left = s -> {
                    Object a = l.ev(s);
                    return truthy(a) ? a : r.ev(s);
                };
            } else if (op.equals("&&")) {
                left = s -> {
                    Object a = l.ev(s);
                    return truthy(a) ? r.ev(s) : a;
                };
            } else if (q == null) {
                left = s -> apply(o, l.ev(s), r.ev(s));
            } else {
                left = s -> {
                    Object a = l.ev(s), b = r.ev(s);
                    if (!(a instanceof List)) {
                        return false;
                    }
                    long hits = ((List<?>) a).stream().filter(x -> truthy(apply(o, x, b))).count();
                    return quant.equals("ANY") ? hits > 0 : quant.equals("ALL") ? hits == ((List<?>) a).size() : hits == 0;
                };
            }
        }
    }

    private E unary() {
        if (accept("-")) {
            E e = unary();
            return s -> num(-toNumber(e.ev(s)));
        }
        if (accept("+")) {
            E e = unary();
            return s -> num(toNumber(e.ev(s)));
        }
        if (accept("!") || accept("NOT")) {
            E e = unary();
            return s -> !truthy(e.ev(s));
        }
        return postfix(primary());
    }

    private E postfix(E e) {
        while (true) {
            E base = e;
            if (accept(".")) {
                Tok t = next();
                if (t.kind == '@' && !t.s.startsWith("@")) {
                    declared.add(t.s);
                    e = s -> index(base.ev(s), bindVars.get(t.s));
                } else if (t.kind == 'i' || t.kind == 'n' || t.kind == 's') {
                    e = s -> index(base.ev(s), t.s);
                } else {
                    throw syntax(t);
                }
            } else if (is(peek(), "[") && is(peek(1), "*")) {
                at += 2;
                Set<String> saved = vars;
                vars = new HashSet<>(vars);
                vars.add("CURRENT");
                // Only FILTER and RETURN are parsed inside [* ...]. The server also accepts an
                // inline LIMIT there, which this stub rejects as a syntax error at the expected
                // closing bracket.
                E filter = accept("FILTER") ? expr() : null;
                E ret = accept("RETURN") ? expr() : null;
                vars = saved;
                expect("]");
                E rest = postfix(s -> s.get(ELEMENT));
                return s -> {
                    Object v = base.ev(s);
                    List<Object> out = new ArrayList<>();
                    for (Object x : v instanceof List ? (List<?>) v : Collections.emptyList()) {
                        Sc c = new Sc("CURRENT", x, s);
                        if (filter == null || truthy(filter.ev(c))) {
                            out.add(rest.ev(new Sc(ELEMENT, ret == null ? x : ret.ev(c), s)));
                        }
                    }
                    return out;
                };
            } else if (is(peek(), "[")) {
                E i = bracketed("[", "]", this::expr);
                e = s -> index(base.ev(s), i.ev(s));
            } else {
                return e;
            }
        }
    }

    /** Parses open, inner, close with the IN operator allowed again. */
    private <T> T bracketed(String open, String close, java.util.function.Supplier<T> inner) {
        expect(open);
        boolean saved = noIn;
        noIn = false;
        T t = inner.get();
        noIn = saved;
        expect(close);
        return t;
    }

    private E primary() {
        Tok t = peek();
        switch (t.kind) {
            case 'd':
            case 's':
                at++;
                return s -> t.val;
            case '@':
                if (t.s.startsWith("@")) {
                    String c = collection();
                    return s -> docs(c);
                }
                at++;
                declared.add(t.s);
                return s -> bindVars.get(t.s);
            case 'o':
                if (t.s.equals("(")) {
                    if (subquery(peek(1))) {
                        Query q = bracketed("(", ")", this::body);
                        return q::run;
                    }
                    return bracketed("(", ")", this::expr);
                }
                if (t.s.equals("[")) {
                    List<E> items = bracketed("[", "]", () -> {
                        List<E> list = new ArrayList<>();
                        while (!is(peek(), "]")) {
                            list.add(expr());
                            if (!accept(",")) {
                                break;
                            }
                        }
                        return list;
                    });
                    return s -> {
                        List<Object> out = new ArrayList<>();
                        items.forEach(i -> out.add(i.ev(s)));
                        return out;
                    };
                }
                if (t.s.equals("{")) {
                    return bracketed("{", "}", this::object);
                }
                break;
            case 'i':
            case 'n':
                at++;
                String u = t.kind == 'i' ? t.s.toUpperCase() : "";
                if (u.equals("TRUE") || u.equals("FALSE")) {
                    return s -> u.equals("TRUE");
                }
                if (u.equals("NULL")) {
                    return s -> null;
                }
                if (is(peek(), "(") || is(peek(), "::")) {
                    return function(t);
                }
                if (vars.contains(t.s) || !RESERVED.contains(u)) {
                    return variable(t.s);
                }
                at--;
                break;
            default:
        }
        throw syntax(t);
    }

    private static boolean subquery(Tok t) {
        return t.kind == 'i' && Arrays.asList("FOR", "LET", "RETURN", "INSERT", "UPDATE", "REPLACE", "REMOVE", "COLLECT")
                .contains(t.s.toUpperCase());
    }

    /** A variable, or else the documents of the collection of that name. */
    private E variable(String name) {
        if (vars.contains(name)) {
            return s -> s.get(name);
        }
        collections.add(name);
        return s -> docs(name);
    }

    private List<Object> docs(String collection) {
        return new ArrayList<>(db.collection(collection).docs.values());
    }

    private E object() {
        List<E> keys = new ArrayList<>(), vals = new ArrayList<>();
        while (!is(peek(), "}")) {
            Tok t = next();
            if (is(t, "[")) {
                at--;
                keys.add(bracketed("[", "]", this::expr));
            } else if (t.kind == '@' && !t.s.startsWith("@")) {
                declared.add(t.s);
                keys.add(s -> bindVars.get(t.s));
            } else if (t.kind == 's' || t.kind == 'i' || t.kind == 'n') {
                keys.add(s -> t.s);
                if (t.kind != 's' && (is(peek(), ",") || is(peek(), "}"))) {
                    vals.add(variable(t.s));
                    if (!accept(",")) {
                        break;
                    }
                    continue;
                }
            } else {
                throw syntax(t);
            }
            expect(":");
            vals.add(expr());
            if (!accept(",")) {
                break;
            }
        }
        return s -> {
            Map<String, Object> out = new LinkedHashMap<>();
            for (int i = 0; i < keys.size(); i++) {
                out.put(toStr(keys.get(i).ev(s)), vals.get(i).ev(s));
            }
            return out;
        };
    }

    private E function(Tok t) {
        StringBuilder name = new StringBuilder(t.s.toUpperCase());
        while (accept("::")) {
            name.append("::").append(next().s.toUpperCase());
        }
        String f = name.toString();
        if (!NAMES.contains(f)) {
            throw new DbError(400, 1540, "usage of unknown function '" + f + "()'");
        }
        List<E> args = bracketed("(", ")", () -> {
            List<E> list = new ArrayList<>();
            while (!is(peek(), ")")) {
                Tok a = peek();
                if (list.isEmpty() && (f.equals("DOCUMENT") || f.equals("IS_SAME_COLLECTION")) && is(peek(1), ",")
                        && (a.kind == 'n' || a.kind == 'i' && !RESERVED.contains(a.s.toUpperCase())) && !vars.contains(a.s)) {
                    at++;
                    list.add(s -> a.s);
                } else if (subquery(a)) {
                    list.add(body()::run);
                } else {
                    list.add(expr());
                }
                if (!accept(",")) {
                    break;
                }
            }
            return list;
        });
        return s -> {
            List<Object> values = new ArrayList<>();
            args.forEach(a -> values.add(a.ev(s)));
            return call(db, f, values);
        };
    }
}
