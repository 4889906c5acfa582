// Stand-in for the platform's data model interface: the form's one data object.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    Object getValue(String name);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);
}
