// Stand-in for the platform's list column description.
package kd.bos.entity.list.column;

public class AbstractColumnDesc {
    private final String fieldKey;

    public AbstractColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /** The column's key: its field's key here. */
    public String getKey() {
        return fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
