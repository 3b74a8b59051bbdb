// Stand-in for the host platform's data object: values typed by metadata, read and written by
// name or dotted path, with a Long primary key from one sequence.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object pkValue;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.pkValue = SEQUENCE.incrementAndGet();
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if ("id".equals(name)) {
            return pkValue;
        }
        if (!values.containsKey(name)) {
            Object value = property(name).defaultValue();
            if (value instanceof DynamicObjectCollection) {
                values.put(name, value);
            }
            return value;
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        if ("id".equals(name)) {
            pkValue = value;
        } else {
            values.put(name, property(name).convert(value));
        }
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return property;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) get(name);
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** a copy with the same ids; entry rows are copied too, basedata values are shared */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        copy.pkValue = pkValue;
        values.forEach((k, v) -> copy.values.put(k, v instanceof DynamicObjectCollection ? ((DynamicObjectCollection) v).copy() : v));
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + "#" + pkValue + values;
    }
}
