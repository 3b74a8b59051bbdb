// Stand-in for the host platform's entity type: the properties of a bill, an entry row or a
// basedata record.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty addProperty(String key, String type, String displayName) {
        DynamicProperty property = new DynamicProperty(key, type, displayName, this);
        properties.put(key, property);
        return property;
    }

    public DynamicProperty addEntry(String key, DynamicObjectType rowType) {
        rowType.addProperty("seq", "int", null);
        DynamicProperty property = addProperty(key, "entry", null);
        property.setItemType(rowType);
        return property;
    }

    public DynamicProperty getProperty(String key) {
        return properties.get(key);
    }

    /** a property of this type or of one of its entries */
    public DynamicProperty findProperty(String key) {
        DynamicProperty property = properties.get(key);
        for (DynamicProperty p : properties.values()) {
            if (property == null && isEntry(p)) {
                property = p.getItemType().findProperty(key);
            }
        }
        return property;
    }

    /** the first entry of this type, or null */
    public DynamicProperty getEntry() {
        return properties.values().stream().filter(DynamicObjectType::isEntry).findFirst().orElse(null);
    }

    public static boolean isEntry(DynamicProperty p) {
        return p.getItemType() != null && p.getItemType().getProperty("seq") != null;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        list.addAll(properties.values());
        return list;
    }
}
