// Stand-in for the kd.bos host platform (see README): an entity or entry read from metadata/<name>.json on the classpath.
package kd.bos.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.DynamicProperty;

public class MainEntityType {

    private final String name;
    private final JSONObject meta;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final Map<String, MainEntityType> entries = new LinkedHashMap<>();

    public MainEntityType(String name, JSONObject meta) {
        this.name = name;
        this.meta = meta;
        properties.put("id", new DynamicProperty("id", "long"));
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            fields.forEach((key, spec) -> properties.put(key.toLowerCase(), new DynamicProperty(key.toLowerCase(), spec.toString())));
        }
        JSONObject entryMeta = meta.getJSONObject("entries");
        if (entryMeta != null) {
            entryMeta.keySet().forEach(key -> entries.put(key, new MainEntityType(key, entryMeta.getJSONObject(key))));
        }
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return meta.getString("table");
    }

    public DynamicProperty getProperty(String key) {
        return properties.get(key.toLowerCase());
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public Collection<MainEntityType> getEntries() {
        return entries.values();
    }

    public MainEntityType getEntry(String key) {
        return entries.get(key);
    }

    /** The entry that holds the field, or null for a field of the head. */
    public MainEntityType findEntryOf(String key) {
        return getProperty(key) != null ? null
                : entries.values().stream().filter(entry -> entry.getProperty(key) != null).findFirst().orElse(null);
    }

    public DynamicProperty findProperty(String key) {
        MainEntityType entry = findEntryOf(key);
        return entry == null ? getProperty(key) : entry.getProperty(key);
    }

    /** The kind of a control that is no field, such as "codeedit", "button" or "panel". */
    public String getControlKind(String key) {
        JSONObject controls = meta.getJSONObject("controls");
        return controls == null ? null : controls.getString(key);
    }

    public List<String> getPlugins(String kind) {
        JSONArray plugins = meta.getJSONArray(kind);
        return plugins == null ? new ArrayList<>() : plugins.toJavaList(String.class);
    }
}
