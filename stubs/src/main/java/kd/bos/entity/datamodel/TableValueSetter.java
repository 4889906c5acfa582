// Stand-in for the platform's batch of entry rows: field names and rows of values in that order.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public void addField(String field) {
        fields.add(field);
    }

    public List<String> getFields() {
        return fields;
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
