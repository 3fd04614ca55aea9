package com.landabex.bezeq.stubs.database;

import io.vertx.core.json.Json;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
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
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Stand-in for the database server: AQL's values (type order, truthiness, conversions, operators)
 * and the functions the queries call.
 */
class AqlFunctions {

    static final Set<String> NAMES = new HashSet<>(Arrays.asList(("LENGTH COUNT FIRST LAST DOCUMENT MERGE UNSET KEEP"
            + " HAS ATTRIBUTES VALUES ZIP CONCAT CONCAT_SEPARATOR LOWER UPPER CONTAINS LIKE SUBSTRING SPLIT TRIM TO_STRING"
            + " TO_NUMBER TO_BOOL TO_ARRAY TO_LIST IS_NULL NOT_NULL FIRST_DOCUMENT DATE_NOW DATE_ISO8601 DATE_TIMESTAMP"
            + " DATE_ADD DATE_SUBTRACT APPEND PUSH UNIQUE UNION UNION_DISTINCT INTERSECTION MINUS FLATTEN SLICE POSITION"
            + " REVERSE SORTED MIN MAX SUM AVERAGE AVG ROUND FLOOR CEIL ABS PARSE_IDENTIFIER RANDOM_TOKEN"
            + " IS_SAME_COLLECTION SHA1 MD5").split(" ")));
    private static final Collator COLLATOR = Collator.getInstance(Locale.ROOT);
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Random RANDOM = new Random();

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
            case "COUNT":
                return (long) (list != null ? list.size() : map != null ? map.size() : x instanceof String
                        ? ((String) x).codePointCount(0, ((String) x).length()) : x instanceof Boolean ? ((Boolean) x ? 1 : 0)
                        : x == null ? 0 : toStr(x).length());
            case "FIRST":
                return list == null || list.isEmpty() ? null : list.get(0);
            case "LAST":
                return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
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
            case "UNSET":
            case "KEEP":
                if (map == null) {
                    return null;
                }
                Set<String> names = new HashSet<>();
                for (Object n : a.subList(1, a.size())) {
                    (n instanceof List ? (List<Object>) n : Collections.singletonList(n)).forEach(s -> names.add(toStr(s)));
                }
                Map<String, Object> kept = new LinkedHashMap<>();
                map.forEach((k, v) -> {
                    if (names.contains(k) == f.equals("KEEP")) {
                        kept.put(k, v);
                    }
                });
                return kept;
            case "HAS":
                return map != null && map.containsKey(toStr(y));
            case "ATTRIBUTES":
            case "VALUES":
                if (map == null) {
                    return null;
                }
                map.forEach((k, v) -> {
                    if (!truthy(y) || !k.startsWith("_")) {
                        out.add(f.equals("VALUES") ? v : k);
                    }
                });
                if (f.equals("ATTRIBUTES") && truthy(arg(a, 2))) {
                    out.sort(AqlFunctions::compare);
                }
                return out;
            case "ZIP":
                Map<String, Object> zipped = new LinkedHashMap<>();
                for (int i = 0; list != null && y instanceof List && i < list.size(); i++) {
                    zipped.put(toStr(list.get(i)), i < ((List<?>) y).size() ? ((List<?>) y).get(i) : null);
                }
                return zipped;
            case "CONCAT":
            case "CONCAT_SEPARATOR":
                List<Object> parts = f.equals("CONCAT") ? a : a.subList(Math.min(1, a.size()), a.size());
                parts = parts.size() == 1 && parts.get(0) instanceof List ? (List<Object>) parts.get(0) : parts;
                StringBuilder b = new StringBuilder();
                for (Object p : parts) {
                    if (p != null) {
                        b.append(b.length() > 0 && f.equals("CONCAT_SEPARATOR") ? toStr(x) : "").append(toStr(p));
                    }
                }
                return b.toString();
            case "LOWER":
                return toStr(x).toLowerCase(Locale.ROOT);
            case "UPPER":
                return toStr(x).toUpperCase(Locale.ROOT);
            case "CONTAINS":
                int i = toStr(x).indexOf(toStr(y));
                return truthy(arg(a, 2)) ? (Object) (long) i : (Object) (i >= 0);
            case "LIKE":
                return like(toStr(x), toStr(y), truthy(arg(a, 2)));
            case "SUBSTRING":
                String s = toStr(x);
                int from = (int) toNumber(y);
                from = Math.min(s.length(), from < 0 ? Math.max(0, s.length() + from) : from);
                return s.substring(from, a.size() > 2 && arg(a, 2) != null
                        ? (int) Math.max(from, Math.min(s.length(), from + toNumber(arg(a, 2)))) : s.length());
            case "SPLIT":
                if (x == null || y == null) {
                    return x == null ? null : new ArrayList<>(Collections.singletonList(toStr(x)));
                }
                StringBuilder seps = new StringBuilder();
                for (Object sep : y instanceof List ? (List<Object>) y : Collections.singletonList(y)) {
                    seps.append(seps.length() > 0 ? "|" : "").append(Pattern.quote(toStr(sep)));
                }
                String[] pieces = toStr(y).isEmpty() ? toStr(x).split("(?!^)") : toStr(x).split(seps.toString(), -1);
                long limit = a.size() > 2 && toNumber(arg(a, 2)) > 0 ? (long) toNumber(arg(a, 2)) : pieces.length;
                return new ArrayList<>(Arrays.asList(pieces).subList(0, (int) Math.min(limit, pieces.length)));
            case "TRIM":
                String t = toStr(x), chars = y instanceof String ? (String) y : " \t\r\n";
                int kind = y instanceof Number ? ((Number) y).intValue() : 0, start = 0, end = t.length();
                while (kind != 2 && start < end && chars.indexOf(t.charAt(start)) >= 0) {
                    start++;
                }
                while (kind != 1 && end > start && chars.indexOf(t.charAt(end - 1)) >= 0) {
                    end--;
                }
                return t.substring(start, end);
            case "TO_STRING":
                return toStr(x);
            case "TO_NUMBER":
                return num(toNumber(x));
            case "TO_BOOL":
                return truthy(x);
            case "TO_ARRAY":
            case "TO_LIST":
                return list != null ? list : map != null ? new ArrayList<>(map.values())
                        : x == null ? out : new ArrayList<>(Collections.singletonList(x));
            case "IS_NULL":
                return x == null;
            case "NOT_NULL":
                return a.stream().filter(v -> v != null).findFirst().orElse(null);
            case "FIRST_DOCUMENT":
                return a.stream().filter(v -> v instanceof Map).findFirst().orElse(null);
            case "DATE_NOW":
                return System.currentTimeMillis();
            case "DATE_ISO8601":
            case "DATE_TIMESTAMP":
                Long ms = a.size() > 1 ? (Long) ZonedDateTime.of((int) toNumber(x), (int) toNumber(y), (int) toNumber(arg(a, 2)),
                        (int) toNumber(arg(a, 3)), (int) toNumber(arg(a, 4)), (int) toNumber(arg(a, 5)),
                        (int) toNumber(arg(a, 6)) * 1000000, ZoneOffset.UTC).toInstant().toEpochMilli() : date(x);
                return ms == null ? null : f.equals("DATE_TIMESTAMP") ? ms : ISO.format(Instant.ofEpochMilli(ms));
            case "DATE_ADD":
            case "DATE_SUBTRACT":
                return dateAdd(date(x), f.equals("DATE_ADD") ? 1 : -1, a);
            case "APPEND":
            case "PUSH":
            case "UNIQUE":
            case "UNION_DISTINCT":
                boolean unique = f.startsWith("UNI") || truthy(arg(a, 2));
                List<Object> adds = new ArrayList<>();
                if (f.startsWith("UNION")) {
                    a.forEach(l -> adds.addAll(l instanceof List ? (List<Object>) l : Collections.emptyList()));
                } else {
                    adds.addAll(list != null ? list : Collections.emptyList());
                    if (f.equals("PUSH") || f.equals("APPEND") && !(y instanceof List) && y != null) {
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
            case "INTERSECTION":
            case "MINUS":
                for (Object v : list == null ? Collections.emptyList() : list) {
                    boolean inAll = true, inAny = false;
                    for (Object l : a.subList(1, a.size())) {
                        boolean in = l instanceof List && contains((List<?>) l, v);
                        inAll &= in;
                        inAny |= in;
                    }
                    if ((f.equals("MINUS") ? !inAny : inAll) && !contains(out, v)) {
                        out.add(v);
                    }
                }
                return out;
            case "FLATTEN":
                flatten(list, y == null ? 1 : (int) toNumber(y), out);
                return out;
            case "SLICE":
                if (list == null) {
                    return null;
                }
                int n = list.size(), first = (int) toNumber(y);
                first = Math.min(n, first < 0 ? Math.max(0, n + first) : first);
                int last = arg(a, 2) == null ? n : (int) toNumber(arg(a, 2)) < 0 ? n + (int) toNumber(arg(a, 2))
                        : first + (int) toNumber(arg(a, 2));
                return new ArrayList<>(list.subList(first, Math.max(first, Math.min(n, last))));
            case "POSITION":
                int at = -1;
                for (int k = 0; list != null && k < list.size() && at < 0; k++) {
                    at = compare(list.get(k), y) == 0 ? k : -1;
                }
                return truthy(arg(a, 2)) ? (Object) (long) at : (Object) (at >= 0);
            case "REVERSE":
                if (list == null) {
                    return new StringBuilder(toStr(x)).reverse().toString();
                }
                out.addAll(list);
                Collections.reverse(out);
                return out;
            case "SORTED":
                out.addAll(list == null ? Collections.emptyList() : list);
                out.sort(AqlFunctions::compare);
                return out;
            case "MIN":
            case "MAX":
            case "SUM":
            case "AVERAGE":
            case "AVG":
                if (list == null) {
                    return null;
                }
                list.stream().filter(v -> v != null).forEach(out::add);
                out.sort(AqlFunctions::compare);
                double sum = out.stream().mapToDouble(AqlFunctions::toNumber).sum();
                return f.equals("SUM") ? num(sum) : out.isEmpty() ? null : f.equals("MIN") ? out.get(0)
                        : f.equals("MAX") ? out.get(out.size() - 1) : num(sum / out.size());
            case "ROUND":
                return num(Math.round(toNumber(x)));
            case "FLOOR":
                return num(Math.floor(toNumber(x)));
            case "CEIL":
                return num(Math.ceil(toNumber(x)));
            case "ABS":
                return num(Math.abs(toNumber(x)));
            case "PARSE_IDENTIFIER":
                String id = toStr(map != null ? map.get("_id") : x);
                if (id.indexOf('/') < 0) {
                    return null;
                }
                Map<String, Object> parsed = new LinkedHashMap<>();
                parsed.put("collection", id.substring(0, id.indexOf('/')));
                parsed.put("key", id.substring(id.indexOf('/') + 1));
                return parsed;
            case "RANDOM_TOKEN":
                StringBuilder token = new StringBuilder();
                for (int k = 0; k < toNumber(x); k++) {
                    token.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(RANDOM.nextInt(62)));
                }
                return token.toString();
            case "IS_SAME_COLLECTION":
                return toStr(y instanceof Map ? ((Map<?, ?>) y).get("_id") : y).startsWith(toStr(x) + "/");
            default:
                try {
                    StringBuilder hex = new StringBuilder();
                    for (byte c : MessageDigest.getInstance(f.equals("SHA1") ? "SHA-1" : "MD5")
                            .digest(toStr(x).getBytes(StandardCharsets.UTF_8))) {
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

    @SuppressWarnings("unchecked")
    private static void flatten(List<Object> list, int depth, List<Object> out) {
        for (Object v : list == null ? Collections.emptyList() : list) {
            if (v instanceof List && depth > 0) {
                flatten((List<Object>) v, depth - 1, out);
            } else {
                out.add(v);
            }
        }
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

    /** DATE_ADD/DATE_SUBTRACT(date, amount, unit) or (date, ISO 8601 duration). */
    private static Object dateAdd(Long ms, int sign, List<Object> a) {
        if (ms == null) {
            return null;
        }
        ZonedDateTime z = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC);
        try {
            if (a.size() == 2) {
                String d = toStr(a.get(1));
                int t = d.indexOf('T');
                Period p = Period.parse(t < 0 ? d : t == 1 ? "P0D" : d.substring(0, t));
                Duration du = t < 0 ? Duration.ZERO : Duration.parse("PT" + d.substring(t + 1));
                z = sign > 0 ? z.plus(p).plus(du) : z.minus(p).minus(du);
            } else {
                long n = sign * (long) toNumber(arg(a, 1));
                String unit = toStr(arg(a, 2)).toLowerCase(Locale.ROOT);
                unit = unit.length() > 1 && unit.endsWith("s") ? unit.substring(0, unit.length() - 1) : unit;
                ChronoUnit[] units = {ChronoUnit.YEARS, ChronoUnit.MONTHS, ChronoUnit.WEEKS, ChronoUnit.DAYS,
                        ChronoUnit.HOURS, ChronoUnit.MINUTES, ChronoUnit.SECONDS, ChronoUnit.MILLIS};
                int u = Math.max(Arrays.asList("y m w d h i s f".split(" ")).indexOf(unit),
                        Arrays.asList("year month week day hour minute second millisecond".split(" ")).indexOf(unit));
                if (u < 0) {
                    return null;
                }
                z = z.plus(n, units[u]);
            }
        } catch (DateTimeParseException e) {
            return null;
        }
        return ISO.format(z);
    }
}
