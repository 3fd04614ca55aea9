/*
 * Models AQL values (type ranking, truthiness, number and string conversion, ordering and binary
 * operators) and evaluates the functions listed in NAMES, reading documents through the Database
 * it is given.
 */
package com.landabex.bezeq.stubs.database;

import io.vertx.core.json.Json;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Stand-in for the database server: AQL's values (type order, truthiness, conversions, operators)
 * and the functions the queries call.
 */
class AqlFunctions {

    static final Set<String> NAMES = new HashSet<>(Arrays.asList(("LENGTH FIRST DOCUMENT MERGE CONCAT LIKE DATE_NOW"
            + " DATE_TIMESTAMP DATE_SUBTRACT APPEND UNIQUE UNION UNION_DISTINCT SUM PARSE_IDENTIFIER IS_SAME_COLLECTION"
            + " SHA1").split(" ")));
    private static final Collator COLLATOR = Collator.getInstance(Locale.ROOT);
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    // ---- values

    static int type(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : v instanceof List ? 4 : 5;
    }

    static String typeName(Object v) {
        return new String[]{"null", "bool", "number", "string", "array", "object"}[type(v)];
    }

    static boolean truthy(Object v) {
        return v instanceof Boolean ? (Boolean) v : v instanceof Number ? ((Number) v).doubleValue() != 0
                : v instanceof String ? !((String) v).isEmpty() : v != null;
    }

    /** A number as the server gives it: integral values as Long, others as Double, NaN and infinities as null. */
    static Object num(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return null;
        }
        return d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15 ? (Object) (long) d : d;
    }

    static double toNumber(Object v) {
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return s.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?") ? Double.parseDouble(s) : 0;
        }
        return v instanceof List && ((List<?>) v).size() == 1 ? toNumber(((List<?>) v).get(0)) : 0;
    }

    static String toStr(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof Double && (Double) v == Math.rint((Double) v) && Math.abs((Double) v) < 1e15) {
            return String.valueOf(((Double) v).longValue());
        }
        return v instanceof Number || v instanceof Boolean ? v.toString() : Json.encode(v);
    }

    /** The server's order: null < bool < number < string < array < object, arrays and objects member-wise. */
    static int compare(Object a, Object b) {
        int ta = type(a), tb = type(b);
        if (ta != tb) {
            return Integer.compare(ta, tb);
        }
        switch (ta) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                int c = COLLATOR.compare((String) a, (String) b);
                return c != 0 ? c : Integer.signum(((String) a).compareTo((String) b));
            case 4:
                List<?> la = (List<?>) a, lb = (List<?>) b;
                for (int i = 0; i < Math.max(la.size(), lb.size()); i++) {
                    c = compare(i < la.size() ? la.get(i) : null, i < lb.size() ? lb.get(i) : null);
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
            default:
                Map<?, ?> ma = (Map<?, ?>) a, mb = (Map<?, ?>) b;
                Set<Object> keys = new TreeSet<>(ma.keySet());
                keys.addAll(mb.keySet());
                for (Object k : keys) {
                    c = compare(ma.get(k), mb.get(k));
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
        }
    }

    /** v.name or v[i]: an attribute of an object or a position of an array (from the end when negative). */
    static Object index(Object v, Object i) {
        if (v instanceof Map) {
            return i instanceof String ? ((Map<?, ?>) v).get(i) : null;
        }
        if (!(v instanceof List) || !(i instanceof Number)) {
            return null;
        }
        List<?> list = (List<?>) v;
        int k = ((Number) i).intValue() < 0 ? list.size() + ((Number) i).intValue() : ((Number) i).intValue();
        return k >= 0 && k < list.size() ? list.get(k) : null;
    }

    static boolean contains(List<?> list, Object v) {
        return list.stream().anyMatch(x -> compare(x, v) == 0);
    }

    static boolean like(String text, String pattern, boolean caseInsensitive) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length()) {
                re.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else {
                re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
        }
        int flags = Pattern.DOTALL | (caseInsensitive ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        return Pattern.compile(re.toString(), flags).matcher(text).matches();
    }

    /** A binary operator other than the logical ones. */
    static Object apply(String op, Object a, Object b) {
        switch (op) {
            case "==":
                return compare(a, b) == 0;
            case "!=":
                return compare(a, b) != 0;
            case "<":
                return compare(a, b) < 0;
            case "<=":
                return compare(a, b) <= 0;
            case ">":
                return compare(a, b) > 0;
            case ">=":
                return compare(a, b) >= 0;
            case "IN":
                return b instanceof List && contains((List<?>) b, a);
            case "NOT IN":
                return !(b instanceof List && contains((List<?>) b, a));
            case "LIKE":
                return like(toStr(a), toStr(b), false);
            case "NOT LIKE":
                return !like(toStr(a), toStr(b), false);
            case "=~":
                return Pattern.compile(toStr(b)).matcher(toStr(a)).find();
            case "!~":
                return !Pattern.compile(toStr(b)).matcher(toStr(a)).find();
            default:
        }
        double x = toNumber(a), y = toNumber(b);
        switch (op) {
            case "..":
                List<Object> range = new ArrayList<>();
                for (long i = (long) x; x <= y ? i <= (long) y : i >= (long) y; i += x <= y ? 1 : -1) {
                    range.add(i);
                }
                return range;
            case "+":
                return num(x + y);
            case "-":
                return num(x - y);
            case "*":
                return num(x * y);
            case "/":
                return y == 0 ? null : num(x / y);
            default:
                return y == 0 ? null : num(x % y);
        }
    }

    // ---- functions

    @SuppressWarnings("unchecked")
    static Object call(Database db, String f, List<Object> a) {
        Object x = arg(a, 0), y = arg(a, 1);
        List<Object> list = x instanceof List ? (List<Object>) x : null;
        Map<String, Object> map = x instanceof Map ? (Map<String, Object>) x : null;
        List<Object> out = new ArrayList<>();
        switch (f) {
            case "LENGTH":
                return (long) (list != null ? list.size() : map != null ? map.size() : x instanceof String
                        ? ((String) x).codePointCount(0, ((String) x).length()) : x instanceof Boolean ? ((Boolean) x ? 1 : 0)
                        : x == null ? 0 : toStr(x).length());
            case "FIRST":
                return list == null || list.isEmpty() ? null : list.get(0);
            case "DOCUMENT":
                return document(db, a);
            case "MERGE":
                Map<String, Object> merged = new LinkedHashMap<>();
                for (Object d : a.size() == 1 && list != null ? list : a) {
                    if (!(d instanceof Map)) {
                        return null;
                    }
                    merged.putAll((Map<String, Object>) d);
                }
                return merged;
            case "CONCAT":
                List<Object> parts = a.size() == 1 && x instanceof List ? list : a;
                StringBuilder b = new StringBuilder();
                for (Object p : parts) {
                    if (p != null) {
                        b.append(toStr(p));
                    }
                }
                return b.toString();
            case "LIKE":
                return like(toStr(x), toStr(y), truthy(arg(a, 2)));
            case "DATE_NOW":
                return System.currentTimeMillis();
            case "DATE_TIMESTAMP":
                // The server's DATE_TIMESTAMP also accepts separate year, month, day and time
                // numbers, but this stub reads only the first argument, so a lone year number
                // comes back unchanged as a millisecond count.
                return date(x);
            // The server also accepts an ISO 8601 duration string as the second argument, but this
            // stub expects an amount and a unit, so a duration leaves the unit empty and gives
            // null.
            case "DATE_SUBTRACT":
                return dateSubtract(date(x), a);
            case "APPEND":
            case "UNIQUE":
            case "UNION_DISTINCT":
                boolean unique = f.startsWith("UNI") || truthy(arg(a, 2));
                List<Object> adds = new ArrayList<>();
                if (f.startsWith("UNION")) {
                    a.forEach(l -> adds.addAll(l instanceof List ? (List<Object>) l : Collections.emptyList()));
                } else {
                    adds.addAll(list != null ? list : Collections.emptyList());
                    if (f.equals("APPEND") && !(y instanceof List) && y != null) {
                        adds.add(y);
                    } else if (f.equals("APPEND") && y != null) {
                        adds.addAll((List<Object>) y);
                    }
                }
                for (Object v : adds) {
                    if (!unique || !contains(out, v)) {
                        out.add(v);
                    }
                }
                return out;
            case "UNION":
                a.forEach(l -> out.addAll(l instanceof List ? (List<Object>) l : Collections.emptyList()));
                return out;
            case "SUM":
                if (list == null) {
                    return null;
                }
                return num(list.stream().filter(v -> v != null).mapToDouble(AqlFunctions::toNumber).sum());
            case "PARSE_IDENTIFIER":
                String id = toStr(map != null ? map.get("_id") : x);
                if (id.indexOf('/') < 0) {
                    return null;
                }
                Map<String, Object> parsed = new LinkedHashMap<>();
                parsed.put("collection", id.substring(0, id.indexOf('/')));
                parsed.put("key", id.substring(id.indexOf('/') + 1));
                return parsed;
            case "IS_SAME_COLLECTION":
                return toStr(y instanceof Map ? ((Map<?, ?>) y).get("_id") : y).startsWith(toStr(x) + "/");
            default:
                try {
                    StringBuilder hex = new StringBuilder();
                    for (byte c : MessageDigest.getInstance("SHA-1").digest(toStr(x).getBytes(StandardCharsets.UTF_8))) {
                        hex.append(String.format("%02x", c));
                    }
                    return hex.toString();
                } catch (NoSuchAlgorithmException e) {
                    throw new IllegalStateException(e);
                }
        }
    }

    private static Object arg(List<Object> a, int i) {
        return i < a.size() ? a.get(i) : null;
    }

    /** DOCUMENT(id), DOCUMENT([ids]), DOCUMENT(collection, key) or DOCUMENT(collection, [keys]). */
    private static Object document(Database db, List<Object> a) {
        Object ids = a.size() > 1 ? a.get(1) : arg(a, 0);
        String prefix = a.size() > 1 ? toStr(a.get(0)) + "/" : "";
        if (!(ids instanceof List)) {
            return ids instanceof String ? db.document(((String) ids).contains("/") ? (String) ids : prefix + ids) : null;
        }
        List<Object> out = new ArrayList<>();
        for (Object id : (List<?>) ids) {
            Object d = id instanceof String ? db.document(((String) id).contains("/") ? (String) id : prefix + id) : null;
            if (d != null) {
                out.add(d);
            }
        }
        return out;
    }

    /** Milliseconds since the epoch of a number or an ISO 8601 string, or null. */
    private static Long date(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v instanceof String ? ((String) v).trim().replace(' ', 'T') : "";
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            // not with an offset
        }
        try {
            return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException e) {
            // not a local date and time
        }
        try {
            return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** DATE_SUBTRACT(date, amount, unit), unit y m w d h i s f or its name. */
    private static Object dateSubtract(Long ms, List<Object> a) {
        if (ms == null) {
            return null;
        }
        String unit = toStr(arg(a, 2)).toLowerCase(Locale.ROOT);
        unit = unit.length() > 1 && unit.endsWith("s") ? unit.substring(0, unit.length() - 1) : unit;
        ChronoUnit[] units = {ChronoUnit.YEARS, ChronoUnit.MONTHS, ChronoUnit.WEEKS, ChronoUnit.DAYS,
                ChronoUnit.HOURS, ChronoUnit.MINUTES, ChronoUnit.SECONDS, ChronoUnit.MILLIS};
        int u = Math.max(Arrays.asList("y m w d h i s f".split(" ")).indexOf(unit),
                Arrays.asList("year month week day hour minute second millisecond".split(" ")).indexOf(unit));
        if (u < 0) {
            return null;
        }
        return ISO.format(Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).minus((long) toNumber(arg(a, 1)), units[u]));
    }
}
