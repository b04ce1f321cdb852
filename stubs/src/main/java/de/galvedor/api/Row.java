/*
 * Stand-in for the GalveDor-Core addon API: one row of a table, a key and named columns.
 */
package de.galvedor.api;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Row {
    private final String key;
    final Map<String, Object> values;

    Row(String key, Map<String, Object> values) {
        this.key = key;
        this.values = values;
    }

    public static Row of(String key) {
        return new Row(key, new LinkedHashMap<>());
    }

    public Row with(String column, Object value) {
        values.put(column, value);
        return this;
    }

    public String key() {
        return key;
    }

    public String getString(String column, String def) {
        Object value = values.get(column);
        return value == null ? def : value.toString();
    }

    public long getLong(String column, long def) {
        return values.get(column) instanceof Number n ? n.longValue() : def;
    }
}
