package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the platform's data object: plain in-memory values by property name, with only
 * the members this project calls. A dotted path reads through the referenced object; where the
 * property holds a bare id, "x.id" is that id and any other field is read from the stored object
 * with that id.
 */
public class DynamicObject {

    private final String entityName;

    private final Map<String, Object> values;

    public DynamicObject(String entityName, Map<String, Object> values) {
        this.entityName = entityName;
        this.values = new LinkedHashMap<>(values);
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject copy() {
        return new DynamicObject(entityName, values);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return values.get(name);
        }
        Object ref = values.get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (ref == null || (!(ref instanceof DynamicObject) && "id".equals(rest))) {
            return ref;
        }
        DynamicObject refObject = ref instanceof DynamicObject ? (DynamicObject) ref : SaveServiceHelper.findById(ref);
        return refObject == null ? null : refObject.get(rest);
    }

    public Object getPkValue() {
        return get("id");
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
