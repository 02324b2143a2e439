// Stand-in for the kd.bos host platform (see README): raised when a field's value changes.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.DynamicProperty;

public class PropertyChangedArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient ChangeData[] changeSet;

    public PropertyChangedArgs(DynamicProperty property, ChangeData[] changeSet) {
        super(property);
        this.changeSet = changeSet;
    }

    public DynamicProperty getProperty() {
        return (DynamicProperty) getSource();
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
