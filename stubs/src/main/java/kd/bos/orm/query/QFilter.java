// Stand-in for the kd.bos host platform (see README): an equality condition on a field; a base-data field compares its id.
package kd.bos.orm.query;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DynamicProperty;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public boolean test(DynamicObject record) {
        DynamicProperty field = record.getDataEntityType().getProperty(property);
        Object actual = record.get(field != null && field.isBasedata() ? property + "_id" : property);
        return Objects.equals(String.valueOf(actual), String.valueOf(value));
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
