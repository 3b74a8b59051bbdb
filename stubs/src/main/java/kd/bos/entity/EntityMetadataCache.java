// Stand-in for the host platform's metadata service: reads metadata/<key>.json from the class
// path. Fields map a key to its type; "entries" map an entry key to its fields; "names" give
// display names.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String key) {
        return TYPES.computeIfAbsent(key, EntityMetadataCache::build);
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType build(String key) {
        Map<String, Object> metadata = read(key);
        Map<String, String> names = (Map<String, String>) metadata.getOrDefault("names", Collections.emptyMap());
        MainEntityType type = new MainEntityType(key, metadata);
        addFields(type, (Map<String, String>) metadata.get("fields"), names);
        Map<String, Map<String, String>> entries = (Map<String, Map<String, String>>) metadata.getOrDefault("entries", Collections.emptyMap());
        entries.forEach((entry, fields) -> {
            DynamicObjectType rowType = new DynamicObjectType(entry);
            addFields(rowType, fields, names);
            type.addEntry(entry, rowType);
        });
        return type;
    }

    private static void addFields(DynamicObjectType type, Map<String, String> fields, Map<String, String> names) {
        fields.forEach((field, fieldType) -> type.addProperty(field, fieldType, names.get(field)));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> read(String key) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + key + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for " + key);
            }
            return new ObjectMapper().readValue(in, Map.class);
        } catch (IOException e) {
            throw new IllegalStateException("bad metadata " + key, e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> newInstances(List<String> classNames) {
        List<T> plugins = new ArrayList<>();
        for (String name : classNames == null ? Collections.<String>emptyList() : classNames) {
            try {
                plugins.add((T) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        return plugins;
    }
}
