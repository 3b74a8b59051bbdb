// Stand-in for the host platform's query row: values by alias.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String alias) {
        if (!values.containsKey(alias)) {
            throw new IllegalArgumentException("no column " + alias);
        }
        return values.get(alias);
    }

    public Long getLong(String alias) {
        Object value = get(alias);
        return value == null ? null : ((Number) value).longValue();
    }

    public BigDecimal getBigDecimal(String alias) {
        return (BigDecimal) get(alias);
    }
}
