// Stand-in for the host platform's data service: an in-memory store of saved objects by entity.
// Loads give copies, so changes stay local until saved.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<Long, DynamicObject>> STORE = new ConcurrentHashMap<>();

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** writes a copy of the object into the store */
    public static void put(DynamicObject object) {
        STORE.computeIfAbsent(object.getDataEntityType().getName(), k -> new ConcurrentSkipListMap<>())
                .put((Long) object.getPkValue(), object.copy());
    }

    /** forgets every saved object */
    public static void clear() {
        STORE.clear();
    }

    /** copies of every saved object of the entity */
    public static List<DynamicObject> all(String entity) {
        Collection<DynamicObject> saved = STORE.getOrDefault(entity, Collections.emptyMap()).values();
        List<DynamicObject> copies = new ArrayList<>();
        saved.forEach(o -> copies.add(o.copy()));
        return copies;
    }

    /** reads a property path of a bill, or of the given row where the path starts with the entry key */
    public static Function<String, Object> reader(DynamicObject bill, String entry, DynamicObject row) {
        return path -> {
            Object value = entry != null && path.startsWith(entry + ".")
                    ? row == null ? null : row.get(path.substring(entry.length() + 1)) : bill.get(path);
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        };
    }

    public static boolean matches(QFilter[] filters, Function<String, Object> reader) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(reader)) {
                return false;
            }
        }
        return true;
    }

    /**
     * This stub has no cache of its own: it reads the same in-memory store as load and loadSingle,
     * where the platform also keeps a cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject object : all(entity)) {
            if (matches(filters, reader(object, null, null))) {
                result.put(object.getPkValue(), object);
            }
        }
        return result;
    }

    /**
     * selectProperties is ignored here, so every property comes back, while the platform loads
     * only the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return loadFromCache(entity, selectProperties, filters).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pkValues, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pkValues) {
            DynamicObject object = loadSingle(pk, type.getName());
            if (object != null) {
                result.add(object);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject saved = pk == null ? null : STORE.getOrDefault(entity, Collections.emptyMap()).get(((Number) pk).longValue());
        return saved == null ? null : saved.copy();
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }
}
