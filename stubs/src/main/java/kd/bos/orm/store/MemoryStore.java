// Stand-in for the host platform: the in-memory data store behind the ORM and service helpers.
package kd.bos.orm.store;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.orm.query.QFilter;

/**
 * Records are kept per entity as plain maps keyed by field: a reference holds the referenced id, a multi-select
 * reference a list of ids, an entry a list of row maps, a multi-language text a map of language to text. Objects
 * are built from the records on every read (so references show the referenced record's current values) and taken
 * apart again on save; the store never hands out or keeps a caller's object.
 */
public class MemoryStore {

    private static final int REFERENCE_DEPTH = 3;
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000L);
    private static final Map<String, Map<Object, Map<String, Object>>> ENTITIES = new ConcurrentHashMap<>();

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Objects of the type's entity that meet every filter (null filters are skipped), in the order given. */
    public static List<DynamicObject> load(DynamicObjectType type, QFilter[] filters, String orderBys, int top) {
        DynamicObjectType main = EntityMetadataCache.getDataEntityType(type.getName());
        List<DynamicObject> found = new ArrayList<>();
        for (Map<String, Object> rec : records(type.getName())) {
            DynamicObject full = toObject(rec, main, 0);
            if (views(full, paths(filters)).stream().anyMatch(view -> matches(view, filters))) {
                found.add(full);
            }
        }
        sort(found, orderBys);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject full : found.subList(0, Math.min(top, found.size()))) {
            result.add(type == main ? full : toObject(record(type.getName(), full.getPkValue()), type, 0));
        }
        return result;
    }

    /** Objects of the given type for the ids that exist. */
    public static List<DynamicObject> load(Object[] ids, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            Map<String, Object> rec = record(type.getName(), id);
            if (rec != null) {
                result.add(toObject(rec, type, 0));
            }
        }
        return result;
    }

    /** Flat query rows: one column per select field (dotted names kept as column names), references as ids. */
    public static DynamicObjectCollection queryRows(String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<String> columns = columns(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String column : columns) {
            DynamicProperty prop = new DynamicProperty();
            prop.setName(column);
            rowType.registerSimpleProperty(prop);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject full : load(EntityMetadataCache.getDataEntityType(entity), filters, orderBys, top)) {
            for (Function<String, Object> view : matchingViews(full, columns, filters)) {
                DynamicObject row = new DynamicObject(rowType);
                columns.forEach(column -> row.set(column, flat(view.apply(column))));
                rows.add(row);
            }
        }
        return rows;
    }

    public static DataSet queryDataSet(String entity, String selectFields, QFilter[] filters) {
        List<String> columns = columns(selectFields);
        List<Row> rows = new ArrayList<>();
        for (DynamicObject full : load(EntityMetadataCache.getDataEntityType(entity), filters, null, Integer.MAX_VALUE)) {
            for (Function<String, Object> view : matchingViews(full, columns, filters)) {
                rows.add(new Row(columns, columns.stream().map(column -> flat(view.apply(column))).toArray()));
            }
        }
        return new DataSet(rows);
    }

    /** Stores the objects (new ids for the main object and entry rows whose id is unset) and returns their ids. */
    public static Object[] save(DynamicObject[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            DynamicObjectType type = objs[i].getDataEntityType();
            Object id = pk(objs[i]);
            Map<String, Object> old = id == null ? null : record(type.getName(), id);
            Map<String, Object> rec = old == null ? new LinkedHashMap<>() : copyMap(old);
            toRecord(objs[i], type, rec);
            ids[i] = rec.get("id");
            write(type.getName(), ids[i], rec);
        }
        return ids;
    }

    public static void delete(String entity, Collection<?> ids) {
        ids.forEach(id -> write(entity, id, null));
    }

    private static boolean matches(Function<String, Object> values, QFilter[] filters) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.matches(values));
    }

    private static List<String> paths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                paths.add(filter.getProperty());
                filter.getNests(true).forEach(nest -> paths.add(nest.getFilter().getProperty()));
            }
        }
        return paths;
    }

    private static List<Function<String, Object>> matchingViews(DynamicObject full, List<String> columns, QFilter[] filters) {
        List<String> paths = new ArrayList<>(columns);
        paths.addAll(paths(filters));
        List<Function<String, Object>> views = new ArrayList<>(views(full, paths));
        views.removeIf(view -> !matches(view, filters));
        return views;
    }

    /**
     * The record as a query sees it: once per row of the entry the first path through an entry names
     * ("entryentity.id"), the paths through that entry reading the row; once when no path goes through an entry.
     */
    private static List<Function<String, Object>> views(DynamicObject full, List<String> paths) {
        List<Function<String, Object>> views = new ArrayList<>();
        for (String path : paths) {
            int dot = path.indexOf('.');
            if (views.isEmpty() && dot > 0 && full.getDataEntityType().getProperties().get(path.substring(0, dot)) instanceof EntryProp) {
                String entry = path.substring(0, dot + 1);
                for (DynamicObject row : full.getDynamicObjectCollection(path.substring(0, dot))) {
                    views.add(p -> p.startsWith(entry) ? value(row, p.substring(entry.length())) : value(full, p));
                }
            }
        }
        if (views.isEmpty()) {
            views.add(p -> value(full, p));
        }
        return views;
    }

    private static Object value(DynamicObject obj, String path) {
        try {
            return obj.get(path);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static List<String> columns(String selectFields) {
        List<String> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            if (!field.trim().isEmpty()) {
                columns.add(field.trim());
            }
        }
        return columns;
    }

    private static Object flat(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof LocaleString ? v.toString() : v instanceof Collection ? null : v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void sort(List<DynamicObject> objs, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String term : orderBys.split(",")) {
            String[] parts = term.trim().split("\\s+");
            Comparator<DynamicObject> by = Comparator.comparing((DynamicObject o) -> sortKey(flat(value(o, parts[0]))),
                    Comparator.nullsFirst(Comparator.<Comparable>naturalOrder()));
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? by.reversed() : by);
        }
        objs.sort(order);
    }

    @SuppressWarnings("rawtypes")
    private static Comparable sortKey(Object v) {
        return v == null ? null : v instanceof Number ? new BigDecimal(v.toString()) : v instanceof Date ? (Date) v : v.toString();
    }

    // ---------------------------------------------------------------- records

    private static Map<Object, Map<String, Object>> table(String entity) {
        return ENTITIES.computeIfAbsent(entity, MemoryStore::seed);
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Map<String, Object>> seed(String entity) {
        Map<Object, Map<String, Object>> table = new LinkedHashMap<>();
        try (InputStream in = MemoryStore.class.getClassLoader().getResourceAsStream("data/" + entity + ".json")) {
            if (in != null) {
                for (Object rec : JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8))) {
                    Map<String, Object> copy = copyMap((Map<String, Object>) rec);
                    Object key = key(copy.get("id"));
                    if (key instanceof Long) {
                        IDS.accumulateAndGet((Long) key, Math::max);
                    }
                    table.put(key, copy);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("data/" + entity + ".json", e);
        }
        return table;
    }

    private static List<Map<String, Object>> records(String entity) {
        Map<Object, Map<String, Object>> table = table(entity);
        synchronized (table) {
            return new ArrayList<>(table.values());
        }
    }

    private static Map<String, Object> record(String entity, Object id) {
        Map<Object, Map<String, Object>> table = table(entity);
        synchronized (table) {
            return table.get(key(id));
        }
    }

    /** Puts (rec != null) or removes a record; the step is undone if the thread's transaction rolls back. */
    private static void write(String entity, Object id, Map<String, Object> rec) {
        Map<Object, Map<String, Object>> table = table(entity);
        Object key = key(id);
        synchronized (table) {
            Map<String, Object> old = rec == null ? table.remove(key) : table.put(key, rec);
            TX.onRollback(() -> {
                synchronized (table) {
                    if (old == null) {
                        table.remove(key);
                    } else {
                        table.put(key, old);
                    }
                }
            });
        }
    }

    /** Table key of an id: numbers (also numeric texts) as Long, other texts as they are. */
    private static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        return id instanceof String && ((String) id).matches("-?\\d{1,18}") ? Long.valueOf((String) id) : id;
    }

    private static boolean empty(Object id) {
        return id == null || "".equals(id) || Long.valueOf(0).equals(key(id));
    }

    private static Object pk(DynamicObject obj) {
        Object id = obj.getPkValue();
        return empty(id) ? null : id;
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object v) {
        if (v instanceof Map) {
            return copyMap((Map<String, Object>) v);
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) v).forEach(item -> list.add(copy(item)));
            return list;
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    private static Map<String, Object> copyMap(Map<String, Object> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        map.forEach((k, v) -> copy.put(k, copy(v)));
        return copy;
    }

    // ---------------------------------------------------------------- record <-> object

    @SuppressWarnings("unchecked")
    private static DynamicObject toObject(Map<String, Object> rec, DynamicObjectType type, int depth) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            Object v = rec.get(name);
            if (p instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = new DynamicObjectCollection();
                if (v instanceof List) {
                    ((List<Map<String, Object>>) v).forEach(row -> rows.add(toObject(row, itemType, depth)));
                }
                obj.set(name, rows);
            } else if (p instanceof MulBasedataProp) {
                MulBasedataProp prop = (MulBasedataProp) p;
                MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection();
                if (v instanceof List) {
                    for (Object id : (List<Object>) v) {
                        DynamicObject row = new DynamicObject(prop.getDynamicCollectionItemPropertyType());
                        row.set("fbasedataid_id", key(id));
                        row.set("fbasedataid", reference(prop.getBaseEntityId(), id, depth));
                        rows.add(row);
                    }
                }
                obj.set(name, rows);
            } else if (p instanceof BasedataProp) {
                obj.set(name, reference(((BasedataProp) p).getBaseEntityId(), v, depth));
            } else if (p instanceof RefBillProp) {
                obj.set(name, reference(((RefBillProp) p).getBillEntityId(), v, depth));
            } else if (v != null) {
                obj.set(name, field(p, v));
            }
        }
        return obj;
    }

    @SuppressWarnings("unchecked")
    private static Object field(IDataEntityProperty p, Object v) {
        if (p instanceof LongProp) {
            return key(v);
        }
        if (p instanceof PKFieldProp) {
            return v.toString();
        }
        if (p instanceof MuliLangTextProp) {
            LocaleString text = v instanceof Map ? new LocaleString() : new LocaleString(v.toString());
            if (v instanceof Map) {
                ((Map<String, Object>) v).forEach((lang, s) -> text.setItem(lang, s == null ? null : s.toString()));
            }
            return text;
        }
        if (p instanceof DateTimeProp) {
            return date(v);
        }
        if (p instanceof DecimalProp && !(p instanceof IntegerProp)) {
            return new BigDecimal(v.toString());
        }
        if (p instanceof BooleanProp) {
            return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }
        return copy(v);
    }

    private static Date date(Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String text = v.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /** The referenced record as an object of its entity (only its id beyond the depth limit), or null. */
    private static DynamicObject reference(String entity, Object id, int depth) {
        Map<String, Object> rec = entity == null || empty(id) ? null : record(entity, id);
        if (rec == null) {
            return null;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        if (depth < REFERENCE_DEPTH) {
            return toObject(rec, type, depth + 1);
        }
        DynamicObject shell = new DynamicObject(type);
        shell.set("id", field(type.getProperties().get("id"), rec.get("id")));
        return shell;
    }

    /** Writes the object's fields (of its type) into the record; entry rows without id get one. */
    private static void toRecord(DynamicObject obj, DynamicObjectType type, Map<String, Object> rec) {
        if (pk(obj) == null) {
            obj.set("id", newId());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            Object v = obj.get(name);
            if (p instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                List<Map<String, Object>> rows = new ArrayList<>();
                if (v != null) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        Map<String, Object> rowRec = new LinkedHashMap<>();
                        toRecord(row, itemType, rowRec);
                        rows.add(rowRec);
                    }
                }
                rec.put(name, rows);
            } else if (p instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                if (v != null) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        Object id = row.get("fbasedataid_id");
                        ids.add(empty(id) ? key(row.get("fbasedataid")) : id);
                    }
                }
                rec.put(name, ids);
            } else if (p instanceof BasedataProp || p instanceof RefBillProp) {
                rec.put(name, v instanceof DynamicObject ? pk((DynamicObject) v) : v);
            } else {
                rec.put(name, copy(v));
            }
        }
    }
}
