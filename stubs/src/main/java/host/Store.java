// Part of the host runner: the one in-memory store (entity name to rows) that every data helper stand-in
// reads and writes. Rows handed out are copies, as a load from a database would be.
package host;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Set<String> CHANGED = new LinkedHashSet<>();
    private static final Map<String, Integer> COUNTERS = new LinkedHashMap<>();
    private static long nextId = 3_000_000_001L;

    private Store() {
    }

    static void reset() {
        TABLES.clear();
        CHANGED.clear();
        COUNTERS.clear();
        nextId = 3_000_000_001L;
    }

    /** The table that holds an entity's rows: a form's metadata may name the base entity it shares. */
    public static String table(String entity) {
        JSONObject meta = Host.meta(entity);
        return meta != null && meta.getString("table") != null ? meta.getString("table") : entity;
    }

    /** A copy of every table, for a transaction to go back to. */
    public static Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        TABLES.forEach((k, v) -> copy.put(k, v.stream().map(Store::copy).collect(Collectors.toList())));
        return copy;
    }

    public static void restore(Map<String, List<DynamicObject>> snapshot) {
        TABLES.clear();
        TABLES.putAll(snapshot);
    }

    public static long newId() {
        return nextId++;
    }

    /** The next number of a named counter, from 1. */
    public static int count(String name) {
        return COUNTERS.merge(name, 1, Integer::sum);
    }

    /** Copies of the rows of the entity that pass all the filters. */
    public static List<DynamicObject> find(String entity, QFilter... filters) {
        return rows(entity).stream().filter(r -> QFilter.testAll(r, filters)).map(Store::copy)
                .collect(Collectors.toList());
    }

    /** Query rows: copies of the rows that pass, each selected field also under its name as written (a dotted
     *  path, or "x as y" under y). */
    public static List<DynamicObject> query(String entity, String selectFields, QFilter... filters) {
        List<DynamicObject> rows = find(entity, filters);
        for (DynamicObject row : rows) {
            for (String field : selectFields.split(",")) {
                String[] parts = field.trim().split("\\s+as\\s+|\\s+");
                row.set(parts[parts.length - 1], row.get(parts[0]));
            }
        }
        return rows;
    }

    /** Stores a copy of the object under its id (a new id when it has none) and returns the id. */
    public static Object save(String entity, DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", newId());
        }
        List<DynamicObject> rows = rows(entity);
        rows.removeIf(r -> r.getPkValue().equals(obj.getPkValue()));
        rows.add(copy(obj));
        CHANGED.add(table(entity) + "#" + obj.getPkValue());
        Host.log("saved " + table(entity) + " " + Host.text(obj));
        return obj.getPkValue();
    }

    /** Removes the rows of the entity that pass all the filters and returns how many went. */
    public static int delete(String entity, QFilter... filters) {
        List<DynamicObject> gone = rows(entity).stream().filter(r -> QFilter.testAll(r, filters))
                .collect(Collectors.toList());
        rows(entity).removeAll(gone);
        gone.forEach(r -> {
            CHANGED.remove(table(entity) + "#" + r.getPkValue());
            Host.log("deleted " + table(entity) + " " + r.getPkValue());
        });
        return gone.size();
    }

    static List<DynamicObject> rows(String entity) {
        return TABLES.computeIfAbsent(table(entity), k -> new ArrayList<>());
    }

    /** The rows that were saved while the scenario ran, as they stand at its end. */
    static List<String> changes() {
        List<String> out = new ArrayList<>();
        for (String key : CHANGED) {
            String[] parts = key.split("#");
            TABLES.get(parts[0]).stream().filter(r -> r.getPkValue().toString().equals(parts[1])).findFirst()
                    .ifPresent(r -> out.add("changed " + parts[0] + " " + Host.text(r)));
        }
        return out;
    }

    public static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        source.values().forEach((k, v) -> copy.set(k, copyValue(v, copy)));
        return copy;
    }

    private static Object copyValue(Object value, DynamicObject parent) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), parent);
            rows.forEach(r -> copy.add(copy(r)));
            return copy;
        }
        return value instanceof DynamicObject ? copy((DynamicObject) value) : value;
    }

    static void fill(JSONObject data) {
        if (data == null) {
            return;
        }
        for (String entity : data.keySet()) {
            JSONArray rows = data.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = fromJson(table(entity), rows.getJSONObject(i));
                if (Host.meta(entity) != null) {
                    Host.applyDefaults(Host.meta(entity), row);
                }
                if (row.getLong("id") == 0L) {
                    row.set("id", newId());
                }
                rows(entity).add(row);
            }
        }
    }

    /** A JSON object as a data object: objects are references, arrays of objects are entries. */
    public static DynamicObject fromJson(String type, JSONObject json) {
        return fromJson(new DynamicObjectType(type), json);
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        json.forEach((k, v) -> obj.set(k, value(k, v, obj)));
        return obj;
    }

    /** A JSON value as the platform holds it: whole numbers are longs, date texts are dates. */
    public static Object value(String name, Object json, DynamicObject parent) {
        if (json instanceof JSONObject && ((JSONObject) json).keySet().equals(java.util.Set.of("zh_CN"))) {
            return new OrmLocaleValue(((JSONObject) json).getString("zh_CN"));
        }
        if (json instanceof JSONObject) {
            return fromJson(name, (JSONObject) json);
        }
        if (json instanceof Collection && ((Collection<?>) json).stream().allMatch(e -> e instanceof JSONObject)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), parent);
            for (Object e : (Collection<?>) json) {
                DynamicObject row = fromJson(rows.getDynamicObjectType(), (JSONObject) e);
                if (!row.containsProperty("id")) {
                    row.set("id", newId());
                }
                if (!row.containsProperty("seq")) {
                    row.set("seq", (long) rows.size() + 1);
                }
                rows.add(row);
            }
            return rows;
        }
        if (json instanceof Collection) {
            return ((Collection<?>) json).stream().map(e -> value(name, e, parent)).collect(Collectors.toList());
        }
        if (json instanceof Integer || json instanceof java.math.BigInteger) {
            return ((Number) json).longValue();
        }
        if (json instanceof String && ((String) json).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            String text = (String) json;
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException(text, e);
            }
        }
        return json;
    }
}
