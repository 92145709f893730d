// Stand-in for the host platform: one row of a DataSet; columns follow the select list.
package kd.bos.algo;

import java.util.List;

public class Row {

    private final List<String> columns;
    private final Object[] values;

    public Row(List<String> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    /** The value of a column, or null when there is no such column. */
    public Object get(String field) {
        int index = columns.indexOf(field);
        return index < 0 ? null : values[index];
    }

    public Long getLong(int index) {
        return toLong(get(index));
    }

    public Long getLong(String field) {
        return toLong(get(field));
    }

    private static Long toLong(Object v) {
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }
}
