// Stand-in for the host platform: a query condition, evaluated in memory.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    /** Texts given out by toString(), so that DataSet.filter(String) can evaluate them again. */
    private static final Map<String, QFilter> TEXTS = Collections.synchronizedMap(new LinkedHashMap<String, QFilter>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, QFilter> eldest) {
            return size() > 1000;
        }
    });

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        return join("AND", other);
    }

    public QFilter or(QFilter other) {
        return join("OR", other);
    }

    private QFilter join(String op, QFilter other) {
        if (other != null) {
            nests.add(new Nest(op, other));
        }
        return this;
    }

    public String getProperty() {
        return property;
    }

    /** The nested filters; with includeAll also the nests of the nested filters. */
    public List<Nest> getNests(boolean includeAll) {
        List<Nest> all = new ArrayList<>();
        for (Nest nest : nests) {
            all.add(nest);
            if (includeAll) {
                all.addAll(nest.getFilter().getNests(true));
            }
        }
        return all;
    }

    /** Evaluates the condition; the function gives the value of a property (null when missing). */
    public boolean matches(Function<String, Object> values) {
        boolean result = matchesSelf(values);
        for (Nest nest : nests) {
            boolean next = nest.getFilter().matches(values);
            result = "AND".equals(nest.op) ? result && next : result || next;
        }
        return result;
    }

    private boolean matchesSelf(Function<String, Object> values) {
        Object left = property.matches("-?\\d+") ? property : values.apply(property);
        if ("in".equals(cp)) {
            Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            return items != null && items.stream().anyMatch(item -> same(left, item));
        }
        if ("=".equals(cp)) {
            return same(left, value);
        }
        // Only "=" and "in" are evaluated in this stub, and any other operator is accepted by the
        // constructor but throws here when matched; the platform's QFilter also takes operators
        // such as ">" or "like".
        throw new IllegalArgumentException("QFilter operator not supported: " + cp);
    }

    /** Loose equality: a reference compares by its primary key, numbers by value, other values by text. */
    private static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    /** The filter that produced this text through toString(), or null. */
    public static QFilter fromString(String text) {
        return TEXTS.get(text);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property).append(' ').append(cp).append(' ').append(text(value));
        for (Nest nest : nests) {
            text.insert(0, '(').append(") ").append(nest.op).append(" (").append(nest.getFilter()).append(')');
        }
        String result = text.toString();
        TEXTS.put(result, this);
        return result;
    }

    private static String text(Object v) {
        if (v instanceof Object[]) {
            v = Arrays.asList((Object[]) v);
        }
        if (v instanceof Collection) {
            StringBuilder list = new StringBuilder("(");
            for (Object item : (Collection<?>) v) {
                list.append(list.length() > 1 ? "," : "").append(text(item));
            }
            return list.append(')').toString();
        }
        return v instanceof String ? "'" + ((String) v).replace("'", "''") + "'" : String.valueOf(v);
    }

    /** One combined condition: the operator ("AND"/"OR") and the filter it joins. */
    public static class Nest {
        private final String op;
        private final QFilter filter;

        Nest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
