// Stand-in for the host platform's form data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    void beginInit();

    void endInit();

    void deleteEntryData(String entryKey);

    void batchCreateNewEntryRow(String entryKey, int count);

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();
}
