// Stand-in for the kd.bos host platform (see README): the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient MainEntityType type;

    public DynamicObjectCollection(MainEntityType type) {
        this.type = type;
    }

    /** Adds a row with the entry's default values. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
