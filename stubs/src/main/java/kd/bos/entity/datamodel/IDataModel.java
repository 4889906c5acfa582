// Stand-in for the platform's data model interface: the form's one data object.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String name);

    kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDataEntityType();

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectCollection getEntryEntity(String entryName);

    int getEntryRowCount(String entryName);

    int getEntryCurrentRowIndex(String entryName);

    void setEntryCurrentRowIndex(String entryName, int row);

    void deleteEntryData(String entryName);

    int[] batchCreateNewEntryRow(String entryName, int count);

    void setDataChanged(boolean changed);
}
