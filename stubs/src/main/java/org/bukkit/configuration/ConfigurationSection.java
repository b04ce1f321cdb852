/*
 * Stand-in for the Paper API's ConfigurationSection: a section of a YAML file as SnakeYAML reads
 * it. Paths are dotted, map keys become strings, nested maps become sections; lists stay as read.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final String path;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public ConfigurationSection(String path, Map<?, ?> map) {
        this.path = path;
        map.forEach((key, value) -> {
            String name = String.valueOf(key);
            values.put(name, value instanceof Map<?, ?> child
                    ? new ConfigurationSection(path.isEmpty() ? name : path + "." + name, child) : value);
        });
    }

    /**
     * An empty path looks up an empty key here, while Bukkit returns the section itself.
     */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection section
                ? section.get(path.substring(dot + 1)) : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** Nur die Schluessel dieser Ebene; tiefer wird nicht gelesen. */
    public Set<String> getKeys(boolean deep) {
        return values.keySet();
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Here every non-null entry becomes its toString, nested maps and lists included,
            // while Bukkit keeps only strings and primitive wrappers.
            for (Object entry : list) if (entry != null) out.add(entry.toString());
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object entry : list) if (entry instanceof Map<?, ?> map) out.add(map);
        }
        return out;
    }

    public String getCurrentPath() {
        return path;
    }
}
