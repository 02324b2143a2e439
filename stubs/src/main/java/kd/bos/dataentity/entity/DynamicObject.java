// Stand-in for the kd.bos host platform (see README): a data record of an entity: field values, base-data references by id and entry rows.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.metadata.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {

    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            if (!property.isBasedata()) {
                values.put(property.getName(), property.defaultValue());
            }
        }
        for (MainEntityType entry : type.getEntries()) {
            values.put(entry.getName(), new DynamicObjectCollection(entry));
        }
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    /**
     * Reads a field; "llmtype.id" reads through a base-data reference and "llmtype_id" gives its id.
     * A base-data record is loaded from the store by its id when first read.
     */
    public Object get(String path) {
        String name = path.toLowerCase();
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        DynamicProperty property = type.getProperty(name);
        Object id = values.get(name + "_id");
        if (property != null && property.isBasedata() && values.get(name) == null && id != null) {
            values.put(name, BusinessDataServiceHelper.loadSingle(id, property.getRefEntity()));
        }
        return values.get(name);
    }

    /** Sets a field, converted to its type; a base-data field takes a record or an id. */
    public void set(String path, Object value) {
        String name = path.toLowerCase();
        DynamicProperty property = type.getProperty(name);
        if (property == null && name.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null && ref.isBasedata()) {
                values.remove(ref.getName());
                values.put(name, toId(value));
                return;
            }
        }
        if (property == null) {
            values.put(name, value);
        } else if (property.isBasedata()) {
            boolean isRecord = value instanceof DynamicObject;
            values.put(name, isRecord ? value : null);
            values.put(name + "_id", toId(isRecord ? ((DynamicObject) value).getPkValue() : value));
        } else {
            values.put(name, property.convert(value));
        }
    }

    private static Long toId(Object value) {
        long id = toLong(value);
        return id == 0 ? null : id;
    }

    /** A number, or its text; null and blank give 0. */
    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? 0 : Long.parseLong(text);
    }

    public String getString(String path) {
        Object value = get(path);
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue())
                : value == null ? null : value.toString();
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public long getLong(String path) {
        return toLong(get(path));
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    /** A copy with its own entry rows; base-data references are kept by id only. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
            } else if (!(value instanceof DynamicObject)) {
                copy.values.put(name, value);
            }
        });
        return copy;
    }

    @Override
    public String toString() {
        StringJoiner text = new StringJoiner(", ", "{", "}");
        values.forEach((name, value) -> {
            if (!(value instanceof DynamicObject) && !(value instanceof DynamicObjectCollection) && value != null) {
                text.add(name + "=" + value);
            }
        });
        return text.toString();
    }
}
