package kd.bos.orm.query;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's query filter: "=" only. Values compare by their text, so an id
 * matches whether it is held as a Long, an Integer or a String.
 */
public class QFilter {

    private final String property;

    private final Object value;

    public QFilter(String property, String cp, Object value) {
        // Only "=" passes here; other compare signs such as "in" throw, though the platform's
        // QFilter accepts them.
        if (!"=".equals(cp)) {
            throw new UnsupportedOperationException("只支持 = 条件：" + cp);
        }
        this.property = property;
        this.value = value;
    }

    public boolean test(DynamicObject row) {
        return Objects.equals(String.valueOf(row.get(property)), String.valueOf(value));
    }
}
