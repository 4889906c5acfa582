// Stand-in for the platform's query filter: kept as property, operator and value, and evaluated in memory
// against the host's store (dotted paths through references and entries, and/or nests left to right).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean deep) {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the row passes this filter with its nests; on an entry path, whether any row passes. */
    public boolean test(DynamicObject row) {
        boolean result = testOwn(row);
        for (QFilterNest nest : nests) {
            result = "and".equals(nest.op) ? result && nest.filter.test(row) : result || nest.filter.test(row);
        }
        return result;
    }

    /** Whether the row passes all the filters; null elements are skipped. */
    public static boolean testAll(DynamicObject row, QFilter... filters) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(row));
    }

    private boolean testOwn(DynamicObject row) {
        if (property.matches("\\d+")) {
            return compare(Long.valueOf(property), value) == 0;
        }
        List<Object> found = new ArrayList<>();
        collect(row, property, found);
        return found.stream().anyMatch(this::matchValue);
    }

    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof Collection) {
            Collection<?> rows = (Collection<?>) current;
            if (rows.isEmpty()) {
                out.add(null);
            }
            rows.forEach(r -> collect(r, path, out));
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        if (obj.containsProperty(path)) {
            out.add(obj.get(path));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(null);
            return;
        }
        collect(obj.get(path.substring(0, dot)), path.substring(dot + 1), out);
    }

    private boolean matchValue(Object found) {
        Object actual = found instanceof DynamicObject ? ((DynamicObject) found).getPkValue() : found;
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
                return values().stream().anyMatch(v -> compare(actual, v) == 0);
            case "not in":
                return values().stream().noneMatch(v -> compare(actual, v) == 0);
            case "like":
                return actual != null && like(actual.toString(), String.valueOf(value));
            case "not like":
                return actual == null || !like(actual.toString(), String.valueOf(value));
            case "is null":
                return isBlank(actual);
            case "is not null":
                return !isBlank(actual);
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return value == null ? List.of() : List.of(value);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return text.matches(regex.toString());
    }

    private static boolean isBlank(Object v) {
        return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0L);
    }

    /** Compares as numbers, dates, booleans (true is "1") or text; a missing value is the empty text. */
    static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        a = a instanceof Boolean ? ((Boolean) a ? "1" : "0") : a;
        b = b instanceof Boolean ? ((Boolean) b ? "1" : "0") : b;
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if ((a instanceof Number || b instanceof Number) && a != null && b != null) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return Objects.toString(a, "").compareTo(Objects.toString(b, ""));
    }

    @Override
    public String toString() {
        Object shown = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
        StringBuilder s = new StringBuilder(property + " " + cp + (value == null ? "" : " " + shown));
        for (QFilterNest nest : nests) {
            s.append(' ').append(nest.op.toUpperCase()).append(" (").append(nest.filter).append(')');
        }
        return s.toString();
    }

    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }
    }
}
