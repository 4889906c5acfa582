// Stand-in for the platform's entry property of an entity type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntryProp implements IDataEntityProperty {
    private final String name;

    public EntryProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
