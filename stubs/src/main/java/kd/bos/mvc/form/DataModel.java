// Stand-in for the host platform's form data model: header and entry values of the form's data,
// raising propertyChanged on each plug-in unless inside beginInit/endInit.
package kd.bos.mvc.form;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DataModel implements IDataModel {
    private final MainEntityType type;
    private final DynamicObject data;
    private final List<AbstractFormPlugin> plugins;
    private int initDepth;

    public DataModel(MainEntityType type, List<AbstractFormPlugin> plugins) {
        this.type = type;
        this.data = new DynamicObject(type);
        this.plugins = plugins;
    }

    public Object getValue(String name) {
        return getValue(name, 0);
    }

    public Object getValue(String name, int rowIndex) {
        return owner(name, rowIndex).get(name);
    }

    public void setValue(String name, Object value) {
        setValue(name, value, 0);
    }

    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject owner = owner(name, rowIndex);
        Object oldValue = owner.get(name);
        owner.set(name, value);
        if (initDepth == 0) {
            ChangeData change = new ChangeData(rowIndex, oldValue, owner.get(name));
            PropertyChangedArgs e = new PropertyChangedArgs(type.findProperty(name), new ChangeData[] { change });
            plugins.forEach(plugin -> plugin.propertyChanged(e));
        }
    }

    private DynamicObject owner(String name, int rowIndex) {
        DynamicProperty property = type.findProperty(name);
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + name);
        }
        return property.getOwner() == type ? data : data.getDynamicObjectCollection(property.getOwner().getName()).get(rowIndex);
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth--;
    }

    public void deleteEntryData(String entryKey) {
        data.getDynamicObjectCollection(entryKey).clear();
    }

    public void batchCreateNewEntryRow(String entryKey, int count) {
        for (int i = 0; i < count; i++) {
            data.getDynamicObjectCollection(entryKey).addNew();
        }
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }
}
