package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's save service: one in-memory store for all entities, keyed by id
 * (ids are unique across entities, as on the platform). Only the members this project calls,
 * and the reads that the load stand-in needs.
 */
public class SaveServiceHelper {

    private static final Map<Long, DynamicObject> STORE = new ConcurrentSkipListMap<>();

    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

    /**
     * Gives each new object an id, stores a copy and returns the saved objects.
     */
    public static DynamicObject[] save(DynamicObject[] dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (dynamicObject.getLong("id") == 0L) {
                dynamicObject.set("id", NEXT_ID.incrementAndGet());
            }
            STORE.put(dynamicObject.getLong("id"), dynamicObject.copy());
        }
        return dynamicObjects;
    }

    /**
     * Writes each object back over the stored one with the same id.
     */
    public static void update(DynamicObject[] dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (!STORE.containsKey(dynamicObject.getLong("id"))) {
                throw new IllegalStateException("数据不存在：" + dynamicObject.getPkValue());
            }
            STORE.put(dynamicObject.getLong("id"), dynamicObject.copy());
        }
    }

    /**
     * A copy of the stored object with that id, or null.
     */
    public static DynamicObject findById(Object id) {
        DynamicObject stored = STORE.get(Long.valueOf(id.toString()));
        return stored == null ? null : stored.copy();
    }

    /**
     * Copies of every stored object of that entity.
     */
    public static List<DynamicObject> findAll(String entityName) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject stored : STORE.values()) {
            if (stored.getEntityName().equals(entityName)) {
                rows.add(stored.copy());
            }
        }
        return rows;
    }
}
