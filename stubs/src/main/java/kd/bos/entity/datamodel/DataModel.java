// Stand-in for the kd.bos host platform (see README): the data model of an open form: values, entries and their current rows.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.base.BaseView;

public class DataModel implements IDataModel {

    private final DynamicObject data;
    private final BaseView view;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean changed;

    public DataModel(DynamicObject data, BaseView view) {
        this.data = data;
        this.view = view;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int row) {
        DynamicObject target = target(name, row);
        return target == null ? null : target.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        MainEntityType entry = data.getDataEntityType().findEntryOf(name);
        int index = entry == null ? 0 : row >= 0 ? row : getCurrentRow(entry.getName());
        DynamicProperty property = data.getDataEntityType().findProperty(name);
        DynamicObject target = entry == null ? data : row(entry.getName(), index);
        if (property == null || target == null) {
            throw new KDBizException(property == null ? "没有字段 " + name : "没有第 " + index + " 行，不能设置 " + name);
        }
        Object old = target.get(name);
        target.set(name, value);
        Object now = target.get(name);
        if (!Objects.equals(key(old), key(now))) {
            changed = true;
            view.propertyChanged(new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(index, now)}));
        }
    }

    private static Object key(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** The head, or the given row (the current one for -1) of the entry that holds the field. */
    private DynamicObject target(String name, int row) {
        MainEntityType entry = data.getDataEntityType().findEntryOf(name);
        return entry == null ? data : row(entry.getName(), row >= 0 ? row : getCurrentRow(entry.getName()));
    }

    private DynamicObject row(String entry, int index) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return index < rows.size() ? rows.get(index) : null;
    }

    public int getCurrentRow(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    public void setCurrentRow(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            created[i] = rows.size() - 1;
        }
        setCurrentRow(entry, rows.size() - 1);
        changed = true;
        return created;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }
}
