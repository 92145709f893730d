// Stand-in for the host platform: an in-memory result set of rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterator<Row>, AutoCloseable {

    private final List<Row> rows;
    private int next;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    /** A separate cursor over the same rows, from the start. */
    public DataSet copy() {
        return new DataSet(rows);
    }

    /** The rows of this set that meet a condition given as the text of QFilter.toString(). */
    public DataSet filter(String expression) {
        QFilter filter = QFilter.fromString(expression);
        if (filter == null) {
            throw new IllegalArgumentException("DataSet.filter: not a QFilter text: " + expression);
        }
        List<Row> kept = new ArrayList<>();
        for (Row row : rows) {
            if (filter.matches(row::get)) {
                kept.add(row);
            }
        }
        return new DataSet(kept);
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
