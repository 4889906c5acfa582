// Stand-in for the platform's event when a list's filter panel is built.
package kd.bos.form.events;

import java.util.List;
import java.util.stream.Stream;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> schemeFilterColumns;

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns, List<FilterColumn> schemeFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
        this.schemeFilterColumns = schemeFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    public FilterColumn getFilterColumn(String fieldName) {
        return Stream.concat(commonFilterColumns.stream(), schemeFilterColumns.stream())
                .filter(c -> c.getFieldName().equals(fieldName)).findFirst().orElse(null);
    }
}
