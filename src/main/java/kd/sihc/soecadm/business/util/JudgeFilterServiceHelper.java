/*
 * Evaluates a QFilter in memory against a DynamicObject. matches walks the split property path
 * through references and entries, and test applies the compare operator to each value found.
 * Nested filters are folded in afterwards.
 */
package kd.sihc.soecadm.business.util;

import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 判断一条（未保存的）数据是否满足过滤条件：按属性路径取值（经过引用与分录，分录中任一行满足即可；空分录与缺少的值
 * 等于 null 或空集合），支持 =、!=、in、not in、is null、is not null，嵌套条件从左到右组合
 */
public class JudgeFilterServiceHelper {

    private JudgeFilterServiceHelper() {
    }

    public static boolean judgeFilter(DynamicObject data, QFilter filter) {
        boolean result = matches(data, filter.getProperty().split("\\."), 0, filter);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            boolean nested = judgeFilter(data, nest.getFilter());
            // Nests fold left with no precedence: base A with nests "or B" then "and C" gives (A
            // or B) and C.
            result = "and".equals(nest.getOp()) ? result && nested : result || nested;
        }
        return result;
    }

    private static boolean matches(Object value, String[] path, int at, QFilter filter) {
        if (value instanceof Collection) {
            Collection<?> rows = (Collection<?>) value;
            // An empty entry is tested as a single null value, so "is null" matches it.
            return rows.isEmpty() ? test(null, filter) : rows.stream().anyMatch(row -> matches(row, path, at, filter));
        }
        if (at == path.length || !(value instanceof DynamicObject)) {
            // At the end of the path, a DynamicObject is compared by its primary key, so org = 100
            // matches a referenced org whose key is 100. A plain value met early in the path is
            // tested as it is.
            return test(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value, filter);
        }
        return matches(((DynamicObject) value).get(path[at]), path, at + 1, filter);
    }

    private static boolean test(Object value, QFilter filter) {
        // Values compare as strings, so a Long 5 equals the filter value "5".
        String text = value == null ? "" : String.valueOf(value);
        switch (filter.getCP()) {
            case "=":
                Object expected = filter.getValue();
                return expected == null || expected instanceof Collection && ((Collection<?>) expected).isEmpty()
                    ? text.isEmpty() : text.equals(String.valueOf(expected));
            case "!=":
            case "<>":
                return !text.equals(String.valueOf(filter.getValue()));
            case "in":
                return ((Collection<?>) filter.getValue()).stream().anyMatch(v -> text.equals(String.valueOf(v)));
            case "not in":
                return ((Collection<?>) filter.getValue()).stream().noneMatch(v -> text.equals(String.valueOf(v)));
            case "is null":
                // "0" counts as empty too, so a reference id of 0 satisfies is null.
                return text.isEmpty() || "0".equals(text);
            case "is not null":
                return !text.isEmpty() && !"0".equals(text);
            default:
                // Any other operator falls back to plain equality of the raw value and the filter
                // value.
                return Objects.equals(value, filter.getValue());
        }
    }
}
