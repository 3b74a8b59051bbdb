// Stand-in for the host platform's query result: rows in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows));
    }

    /** the rows whose field is not null (distinct: different values only) */
    public int count(String field, boolean distinct) {
        Stream<Object> values = rows.stream().map(r -> r.get(field)).filter(v -> v != null);
        return (int) (distinct ? values.distinct() : values).count();
    }

    public void close() {
        rows.clear();
    }
}
