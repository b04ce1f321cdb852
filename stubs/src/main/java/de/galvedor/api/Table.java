/*
 * Stand-in for the GalveDor-Core addon API: a keyed table. The core plugin keeps it in a database;
 * this stand-in keeps each table as a JSON file in the data folder, so what was put is there after
 * a restart. Numbers are read back as longs where they are whole.
 */
package de.galvedor.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public final class Table {
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private final Path file;
    private final Map<String, Map<String, Object>> rows = new LinkedHashMap<>();

    public Table(Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) {
                rows.putAll(GSON.fromJson(Files.readString(file),
                        new TypeToken<Map<String, Map<String, Object>>>() {}.getType()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized CompletableFuture<List<Row>> all() {
        List<Row> all = new ArrayList<>();
        rows.forEach((key, values) -> all.add(new Row(key, new LinkedHashMap<>(values))));
        return CompletableFuture.completedFuture(all);
    }

    /** Ersetzt die Zeile mit demselben Schluessel. */
    public synchronized void put(Row row) {
        rows.put(row.key(), new LinkedHashMap<>(row.values));
        save();
    }

    public synchronized void delete(String key) {
        if (rows.remove(key) != null) save();
    }

    private void save() {
        try {
            Files.writeString(file, GSON.toJson(rows));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
