// Stand-in for the kd.bos host platform (see README): the data of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    /** A field of an entry, read without a row, gives the current row's value. */
    Object getValue(String name);

    Object getValue(String name, int row);

    /** Converts the value to the field's type and raises propertyChanged when it changes. */
    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entry);

    DynamicObject getDataEntity();

    int[] batchCreateNewEntryRow(String entry, int count);

    boolean getDataChanged();

    void setDataChanged(boolean changed);
}
