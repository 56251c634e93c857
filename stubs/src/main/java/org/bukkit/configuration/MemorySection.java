// Stand-in for Bukkit's MemorySection: a section kept in memory, falling back to the root's
// defaults where a path is unset (getX(path, def) takes def instead, as Bukkit does).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;
    protected MemorySection defaults;

    protected MemorySection() {
        this.root = this;
        this.path = "";
    }

    protected MemorySection(MemorySection root, String path) {
        this.root = root;
        this.path = path;
    }

    public void setDefaults(MemorySection defaults) { this.defaults = defaults; }

    public Set<String> getKeys(boolean deep) { return getValues(deep).keySet(); }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection s) {
                s.getValues(true).forEach((k, v) -> out.put(e.getKey() + "." + k, v));
            }
        }
        return out;
    }

    public boolean isSet(String path) { return getLocal(path) != null; }

    private Object getLocal(String path) {
        MemorySection s = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof MemorySection next)) return null;
            s = next;
        }
        return s.map.get(parts[parts.length - 1]);
    }

    public Object get(String path) {
        Object v = getLocal(path);
        if (v == null && root.defaults != null) {
            String full = this.path.isEmpty() ? path : this.path + "." + path;
            v = root.defaults.getLocal(full);
        }
        return v;
    }

    public Object get(String path, Object def) {
        Object v = getLocal(path);
        return v != null ? v : def;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            MemorySection child = map.get(head) instanceof MemorySection s ? s : null;
            if (child == null) {
                if (value == null) return;
                child = (MemorySection) createSection(head);
            }
            child.set(path.substring(dot + 1), value);
            return;
        }
        // A Map value becomes a nested section here, whereas Bukkit's set stores the map as it is.
        if (value == null) map.remove(path);
        else if (value instanceof Map<?, ?> m) createSection(path, m);
        else map.put(path, value);
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            MemorySection child = map.get(head) instanceof MemorySection s ? s : (MemorySection) createSection(head);
            return child.createSection(path.substring(dot + 1));
        }
        MemorySection s = new MemorySection(root, this.path.isEmpty() ? path : this.path + "." + path);
        map.put(path, s);
        return s;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection s = createSection(path);
        values.forEach((k, v) -> s.set(String.valueOf(k), v));
        return s;
    }

    public String getString(String path) { return text(get(path), null); }
    public String getString(String path, String def) { return text(get(path, null), def); }

    private static String text(Object v, String def) {
        return v != null && !(v instanceof ConfigurationSection) ? v.toString() : def;
    }

    public int getInt(String path) { return get(path) instanceof Number n ? n.intValue() : 0; }
    public int getInt(String path, int def) { return get(path, null) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path) { return get(path) instanceof Number n ? n.longValue() : 0L; }
    public long getLong(String path, long def) { return get(path, null) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0.0; }
    public double getDouble(String path, double def) { return get(path, null) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }
    public boolean getBoolean(String path, boolean def) { return get(path, null) instanceof Boolean b ? b : def; }
    public boolean isList(String path) { return get(path) instanceof List; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        // Every non-null element is kept via toString, whereas Bukkit keeps only strings and
        // primitive wrappers.
        if (get(path) instanceof List<?> l) for (Object o : l) if (o != null) out.add(o.toString());
        return out;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        // Where only the defaults hold a section, this returns the defaults' own section, whereas
        // Bukkit creates an empty local section at that path.
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    /** The section as plain nested maps and lists, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMap() : v instanceof Set<?> set ? new ArrayList<>(set) : v));
        return out;
    }
}
