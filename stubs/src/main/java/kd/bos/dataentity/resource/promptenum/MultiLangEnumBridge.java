// Stand-in for the platform's multi-language text of an enum: the given default text.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
    private final String description;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
