// Stand-in for the platform's batch of entry rows: a column of values per field; a row takes the values at its
// index.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, List<Object>> columns = new LinkedHashMap<>();
    private int count;

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            addField(field);
        }
    }

    /** Adds the field, if new, and appends the values to its column. */
    public TableValueSetter addField(String field, Object... values) {
        columns.computeIfAbsent(field, f -> new ArrayList<>()).addAll(Arrays.asList(values));
        count = Math.max(count, columns.get(field).size());
        return this;
    }

    public List<String> getFields() {
        return new ArrayList<>(columns.keySet());
    }

    /** Appends a row: one value for each field, in the fields' order. */
    public void addRow(Object... values) {
        List<String> fields = getFields();
        for (int i = 0; i < fields.size(); i++) {
            columns.get(fields.get(i)).add(values[i]);
        }
        count++;
    }

    public int getCount() {
        return count;
    }

    public Object getValue(String field, int row) {
        List<Object> column = columns.get(field);
        return row < column.size() ? column.get(row) : null;
    }
}
