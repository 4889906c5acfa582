// Stand-in for the platform's data object state: which properties the user changed since the form opened.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class DataEntityState implements Serializable {
    private final Set<String> bizChanged = new LinkedHashSet<>();

    public void setBizChanged(String property, boolean changed) {
        if (changed) {
            bizChanged.add(property);
        } else {
            bizChanged.remove(property);
        }
    }

    public Set<String> getBizChangedProperties() {
        return bizChanged;
    }
}
