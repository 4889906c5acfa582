// Stand-in for the platform's entity type: its name, and the properties that its objects have been given.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements Serializable {
    private final String name;
    private final Set<String> properties = new LinkedHashSet<>();
    private final Set<String> entries = new LinkedHashSet<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void register(String property) {
        properties.add(property);
    }

    /** A property that holds an entry's rows. */
    public void registerEntry(String property) {
        properties.add(property);
        entries.add(property);
    }

    public boolean hasProperty(String property) {
        return properties.contains(property);
    }

    /**
     * Builds name-only properties afresh from the names registered so far, while the platform's
     * type lists the properties its entity metadata defines.
     */
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        properties.forEach(p -> list.add(entries.contains(p) ? new kd.bos.entity.property.EntryProp(p) : (IDataEntityProperty) () -> p));
        return list;
    }
}
