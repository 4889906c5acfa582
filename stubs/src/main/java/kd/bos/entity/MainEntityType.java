// Stand-in for the platform's main entity type: its name and display name.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final LocaleString displayName;

    public MainEntityType(String name, String displayName) {
        super(name);
        this.displayName = new LocaleString(displayName);
    }

    /** The fields of the entity: those its metadata's defaults and types declare. */
    public java.util.Map<String, Object> getAllFields() {
        com.alibaba.fastjson.JSONObject meta = host.Host.meta(getName());
        java.util.Map<String, Object> fields = new java.util.HashMap<>();
        for (String key : new String[] {"defaults", "types", "refs"}) {
            if (meta != null && meta.getJSONObject(key) != null) {
                fields.putAll(meta.getJSONObject(key));
            }
        }
        return fields;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
