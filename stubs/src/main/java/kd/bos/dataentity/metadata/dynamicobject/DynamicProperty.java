// Stand-in for the host platform's field metadata. The type is one of text, decimal, int, long,
// bool, date, entry, "multi:<entity>" (multi-basedata) or the key of a basedata entity.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String displayName;
    private final DynamicObjectType owner;
    private DynamicObjectType itemType;

    public DynamicProperty(String name, String type, String displayName, DynamicObjectType owner) {
        this.name = name;
        this.type = type;
        this.displayName = displayName == null ? name : displayName;
        this.owner = owner;
        if (type.startsWith("multi:")) {
            itemType = new DynamicObjectType(name);
            itemType.addProperty("fbasedataid", type.substring(6), null);
        }
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public DynamicObjectType getOwner() {
        return owner;
    }

    /** the row type of an entry or multi-basedata field */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** the referenced entity of a basedata or multi-basedata field, else null */
    public String getRefEntity() {
        return type.startsWith("multi:") ? type.substring(6) : type.contains("_") ? type : null;
    }

    public Object defaultValue() {
        switch (type) {
            case "decimal": return BigDecimal.ZERO;
            case "int": return 0;
            case "long": return 0L;
            case "bool": return Boolean.FALSE;
            case "text": return "";
            default: return itemType == null ? null : new DynamicObjectCollection(itemType);
        }
    }

    public Object convert(Object value) {
        if (itemType != null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(itemType);
            if (value instanceof DynamicObjectCollection) {
                rows.addAll((DynamicObjectCollection) value);
            } else if (value != null) {
                Collection<?> ids = value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value);
                ids.forEach(id -> rows.addNew().set("fbasedataid", id));
            }
            return rows;
        }
        if (value == null) {
            return "bool".equals(type) ? Boolean.FALSE : null;
        }
        switch (type) {
            case "decimal": return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "int": return ((Number) value).intValue();
            case "long": return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : ((Number) value).longValue();
            case "bool": return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
            case "date": return value instanceof Number ? new Date(((Number) value).longValue()) : value;
            case "text": return value.toString();
            default:
                if (value instanceof DynamicObject) {
                    return value;
                }
                long id = ((Number) value).longValue();
                return id == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(id, type, "id");
        }
    }
}
