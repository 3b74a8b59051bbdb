// Stand-in for the host platform's query filter: one condition (= != < <= > >= in, is null) on a
// property path, joined left to right with and/or.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter filter) {
        joined.add(new Object[] { Boolean.TRUE, filter });
        return this;
    }

    public QFilter or(QFilter filter) {
        joined.add(new Object[] { Boolean.FALSE, filter });
        return this;
    }

    /** whether the values that the reader gives for property paths meet this filter */
    public boolean test(Function<String, Object> reader) {
        // The platform turns a filter into query conditions run by the database; this stub instead
        // tests it in memory against the values the reader gives.
        boolean result = testOwn(reader.apply(property));
        for (Object[] join : joined) {
            boolean next = ((QFilter) join[1]).test(reader);
            result = (Boolean) join[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean testOwn(Object actual) {
        if ("is null".equals(cp)) {
            return actual == null;
        }
        if ("in".equals(cp)) {
            Collection<?> options = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
            return actual != null && options.stream().anyMatch(o -> o != null && compare(actual, o) == 0);
        }
        if (actual == null || value == null) {
            return false;
        }
        int c = compare(actual, value);
        switch (cp) {
            case "=": return c == 0;
            case "!=": return c != 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            default: throw new IllegalArgumentException("unknown compare " + cp);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
