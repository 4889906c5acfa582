// Stand-in for the platform's list column description.
package kd.bos.entity.list.column;

public class AbstractColumnDesc {
    private final String fieldKey;

    public AbstractColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
