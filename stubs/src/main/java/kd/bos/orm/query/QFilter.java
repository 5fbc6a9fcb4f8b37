// Stand-in for the host platform: a filter of "=", "in" and ">" conditions joined by and/or, read left to right.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject obj) {
        boolean result = false;
        for (Object v : values(obj, property)) {
            result |= matches(v);
        }
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(obj);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.test(obj)) {
                return false;
            }
        }
        return true;
    }

    private boolean matches(Object v) {
        if ("in".equals(cp)) {
            Collection<?> list = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            for (Object item : list) {
                if (same(v, item)) {
                    return true;
                }
            }
            return false;
        }
        if (">".equals(cp)) {
            return v instanceof Number && ((Number) v).doubleValue() > ((Number) value).doubleValue();
        }
        // Any operator other than "in" and ">" is compared as "=" here, unlike the platform's
        // QFilter, which also supports operators such as "!=", "<" and "like".
        return same(v, value);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    // the values at a dotted path: through references, and into every row of an entry
    private static List<Object> values(Object obj, String path) {
        if (obj instanceof Collection) {
            List<Object> all = new ArrayList<>();
            for (Object row : (Collection<?>) obj) {
                all.addAll(values(row, path));
            }
            return all;
        }
        if (!(obj instanceof DynamicObject)) {
            return Collections.singletonList(null);
        }
        int dot = path.indexOf('.');
        Object head = ((DynamicObject) obj).get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) {
            return Collections.singletonList(head instanceof DynamicObject ? ((DynamicObject) head).getPkValue() : head);
        }
        return values(head, path.substring(dot + 1));
    }
}
