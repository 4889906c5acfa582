// Stand-in for the platform's values chosen in a list's filter panel, per field.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new HashMap<>();

    public List<Object> getFilter(String fieldName) {
        return filters.getOrDefault(fieldName, new ArrayList<>());
    }

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, values);
    }
}
