// Stand-in for the kd.bos host platform (see README): the in-memory store of records, with the cache that loadSingleFromCache keeps.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /**
     * Records live only in these static maps for the life of the JVM, not in a database, and each
     * entity's records keep insertion order.
     */
    private static final Map<String, Map<Long, DynamicObject>> STORE = new LinkedHashMap<>();
    private static final Map<String, Map<Long, DynamicObject>> CACHE = new HashMap<>();

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject record = table(entity).get(DynamicObject.toLong(pk));
        return record == null ? null : record.copy();
    }

    /** Keeps the loaded record until DataEntityCacheManager clears the entity. */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        Map<Long, DynamicObject> cache = CACHE.computeIfAbsent(entity, key -> new HashMap<>());
        return cache.computeIfAbsent(DynamicObject.toLong(pk), id -> loadSingle(id, entity));
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> records = query(entity, filters);
        return records.isEmpty() ? null : records.get(0);
    }

    /** All fields are loaded, whatever the selected properties. */
    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            if (Arrays.stream(filters).allMatch(filter -> filter.test(record))) {
                records.add(record.copy());
            }
        }
        return records;
    }

    /** Stores a copy; a record or row without an id gets a new one. */
    public static void store(DynamicObject record) {
        MainEntityType type = record.getDataEntityType();
        if (record.getLong("id") == 0) {
            record.set("id", DB.genLongId(type.getTableName()));
        }
        for (MainEntityType entry : type.getEntries()) {
            record.getDynamicObjectCollection(entry.getName()).stream().filter(row -> row.getLong("id") == 0)
                    .forEach(row -> row.set("id", DB.genLongId(entry.getTableName())));
        }
        table(type.getName()).put(record.getLong("id"), record.copy());
    }

    public static void remove(String entity, Object pk) {
        table(entity).remove(DynamicObject.toLong(pk));
        clearCache(entity);
    }

    public static Map<String, Map<Long, DynamicObject>> tables() {
        return STORE;
    }

    public static void clear() {
        STORE.clear();
        CACHE.clear();
    }

    public static void clearCache(String entity) {
        CACHE.remove(entity);
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return STORE.computeIfAbsent(entity, key -> new LinkedHashMap<>());
    }
}
