// Stand-in for the kd.bos host platform (see README): the view of an open form. It starts the form's plug-ins, raises their events,
// runs operations and prints every action it is asked for.
package kd.bos.mvc.base;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

public class BaseView {

    private final FormShowParameter showParameter;
    private final PrintStream out;
    private final List<AbstractBillPlugIn> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Set<String> clickKeys = new HashSet<>();
    private final Set<String> hidden = new TreeSet<>();
    private final Set<String> disabled = new TreeSet<>();
    private MainEntityType type;
    private DataModel model;
    private ConfirmCallBackListener confirm;
    private boolean closing;
    private boolean closed;

    public BaseView(FormShowParameter showParameter, PrintStream out) {
        this.showParameter = showParameter;
        this.out = out;
    }

    /**
     * Opens the form with the stored record of that pk, or a new one when pk is null, starts the
     * form's plug-ins and raises registerListener, beforeBindData and afterBindData.
     */
    public static BaseView open(FormShowParameter showParameter, Object pk, PrintStream out) {
        BaseView view = new BaseView(showParameter, out);
        view.type = EntityMetadataCache.getDataEntityType(showParameter.getFormId());
        DynamicObject data = new DynamicObject(view.type);
        if (pk != null) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(pk, view.type.getName());
            if (stored == null) {
                throw new KDBizException("没有 " + view.type.getName() + " 的记录 " + pk);
            }
            data = stored.copy();
        }
        view.model = new DataModel(data, view);
        for (String plugin : view.type.getPlugins("plugins")) {
            AbstractBillPlugIn instance = newInstance(plugin);
            instance.setView(view);
            view.plugins.add(instance);
        }
        view.print("open " + view.type.getName() + " " + (pk == null ? "(new)" : pk) + " with " + view.type.getPlugins("plugins"));
        EventObject e = new EventObject(view);
        view.plugins.forEach(plugin -> plugin.registerListener(e));
        view.plugins.forEach(plugin -> plugin.beforeBindData(e));
        view.plugins.forEach(plugin -> plugin.afterBindData(e));
        return view;
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("插件 " + className + " 无法创建", e);
        }
    }

    /**
     * Each view action is printed to the given stream instead of being shown in a client.
     */
    public void print(String text) {
        out.println(text);
    }

    public IDataModel getModel() {
        return model;
    }

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    /** The control of a field, entry or other control of the form's metadata; null for an unknown key. */
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        if (type.getEntry(key) != null) {
            return new CardEntry(key, this);
        }
        DynamicProperty property = type.findProperty(key);
        String kind = property != null ? property.getType() : type.getControlKind(key);
        if (kind == null) {
            return null;
        }
        switch (kind) {
            case "basedata":
                return new BasedataEdit(key, this);
            case "combo":
                return new ComboEdit(key, this);
            case "codeedit":
                return new CodeEdit(key, this);
            default:
                return new Control(key, this);
        }
    }

    public void addClickListeners(String... keys) {
        clickKeys.addAll(Arrays.asList(keys));
    }

    /**
     * Visibility is only recorded and printed here, and no control on a page changes; show lists
     * the keys still hidden.
     */
    public void setVisible(Boolean visible, String... keys) {
        mark(hidden, visible, "visible", keys);
    }

    /** Takes the keys out of the set when on, puts them in when off. */
    private void mark(Set<String> offKeys, boolean on, String what, String... keys) {
        for (String key : keys) {
            if (on) {
                offKeys.remove(key);
            } else {
                offKeys.add(key);
            }
        }
        print(what + " " + on + ": " + String.join(", ", keys));
    }

    public void setEnable(Boolean enable, String... keys) {
        mark(disabled, enable, "enable", keys);
    }

    public void showTipNotification(String message) {
        print("tip: " + message);
    }

    public void showSuccessNotification(String message) {
        print("success: " + message);
    }

    public void showErrorNotification(String message) {
        print("error: " + message);
    }

    /**
     * No message box appears: only the latest listener is kept until answer is called, so a second
     * confirm replaces the first.
     */
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener) {
        confirm = listener;
        print("confirm (" + options + "): " + message);
    }

    /** A list shows the rows of its entity that pass its filter and those its list plug-ins add. */
    public void showForm(FormShowParameter parameter) {
        // Only lists can be shown: any parameter that is not a ListShowParameter fails this cast,
        // and the matching rows are printed instead of a form being opened.
        ListShowParameter listParameter = (ListShowParameter) parameter;
        MainEntityType listType = EntityMetadataCache.getDataEntityType(listParameter.getBillFormId());
        List<QFilter> filters = new ArrayList<>();
        if (listParameter.getListFilterParameter().getFilter() != null) {
            filters.add(listParameter.getListFilterParameter().getFilter());
        }
        BaseView listView = new BaseView(parameter, out);
        // List plug-ins get only setFilter, and each adds to the same filter list; no other list
        // event is raised on them.
        for (String plugin : listType.getPlugins("listplugins")) {
            AbstractListPlugin instance = newInstance(plugin);
            instance.setView(listView);
            instance.setFilter(new SetFilterEvent(listView, filters));
        }
        List<DynamicObject> rows = BusinessDataServiceHelper.query(listType.getName(), filters.toArray(new QFilter[0]));
        String target = parameter.getOpenStyle().getShowType() == ShowType.InContainer ? " in " + parameter.getOpenStyle().getTargetKey() : "";
        print("list " + listType.getName() + target + " (app " + parameter.getAppId() + ", filter " + filters + "): " + rows.size() + " rows");
        rows.forEach(row -> print("  " + row));
    }

    public void updateView(String key) {
        if (type.getEntry(key) != null) {
            print("update " + key + ": " + model.getEntryEntity(key).size() + " rows");
            printRows(key);
        } else {
            print("update " + key + (type.findProperty(key) == null ? "" : " = " + model.getValue(key)));
        }
    }

    public void updateView(String key, int row) {
        print("update " + key + "[" + row + "] = " + model.getValue(key, row));
    }

    public void propertyChanged(PropertyChangedArgs args) {
        print("changed " + args.getProperty().getName() + " = " + args.getChangeSet()[0].getNewValue());
        plugins.forEach(plugin -> plugin.propertyChanged(args));
    }

    /**
     * Runs an operation: beforeDoOperation, the work of save, delete, newentry or deleteentry (any
     * other key does nothing), then afterDoOperation. A KDBizException is shown as an error.
     */
    public OperationResult invokeOperation(String key) {
        FormOperate operate = "save".equals(key) ? new Save(key) : "delete".equals(key) ? new Delete(key)
                : "newentry".equals(key) ? new NewEntry(key) : "deleteentry".equals(key) ? new DeleteEntry(key) : new Donothing(key);
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(operate);
        OperationResult result;
        try {
            plugins.forEach(plugin -> plugin.beforeDoOperation(args));
            result = args.isCancel() ? new OperationResult(false, "cancelled: " + args.getCancelMessage()) : execute(operate);
        } catch (KDBizException e) {
            result = new OperationResult(false, e.getMessage());
        }
        if (!result.isSuccess()) {
            showErrorNotification("operation " + key + " failed: " + result.getMessage());
            return result;
        }
        print("operation " + key + ": " + result.getMessage());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate);
        plugins.forEach(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    private OperationResult execute(FormOperate operate) {
        DynamicObject data = model.getDataEntity();
        String entry = firstEntry();
        if (operate instanceof Save) {
            BusinessDataServiceHelper.store(data);
            model.setDataChanged(false);
            return new OperationResult(true, "saved " + data.getPkValue());
        }
        if (operate instanceof Delete) {
            List<String> ignored = Arrays.asList(String.valueOf(operate.getOption().getVariableValue("ignorerefentityids")).split(","));
            for (BaseDataRefenceKey ref : BaseDataRefrenceHelper.getAllRefs(type, data.getPkValue())) {
                if (!ignored.contains(ref.getRefEntityKey())) {
                    return new OperationResult(false, "数据已被 " + ref.getRefEntityKey() + " 引用，不能删除");
                }
            }
            BusinessDataServiceHelper.remove(type.getName(), data.getPkValue());
            return new OperationResult(true, "deleted " + data.getPkValue());
        }
        if (operate instanceof NewEntry) {
            return new OperationResult(true, "new row " + model.batchCreateNewEntryRow(entry, 1)[0] + " of " + entry);
        }
        if (operate instanceof DeleteEntry) {
            EntryGrid grid = getControl(entry);
            int[] rows = grid.getSelectRows().length > 0 ? grid.getSelectRows() : new int[]{model.getCurrentRow(entry)};
            DynamicObjectCollection entryRows = model.getEntryEntity(entry);
            Arrays.stream(rows).boxed().sorted((a, b) -> b - a).filter(row -> row < entryRows.size()).forEach(row -> entryRows.remove((int) row));
            grid.selectRows();
            model.setCurrentRow(entry, 0);
            model.setDataChanged(true);
            return new OperationResult(true, "deleted rows " + Arrays.toString(rows) + " of " + entry);
        }
        return new OperationResult(true, "done");
    }

    /** A toolbar item bar_X raises beforeItemClick, then runs operation X unless cancelled; a button raises click. */
    public void click(String key) {
        if (key.startsWith("bar_")) {
            BeforeItemClickEvent e = new BeforeItemClickEvent(this, key);
            plugins.forEach(plugin -> plugin.beforeItemClick(e));
            if (!e.isCancel()) {
                invokeOperation(key.substring(4));
            }
        } else if (clickKeys.contains(key)) {
            EventObject e = new EventObject(getControl(key));
            plugins.forEach(plugin -> plugin.click(e));
        }
    }

    /** Selects entry rows; the first becomes the current row. */
    public void select(int... rows) {
        String entry = firstEntry();
        ((EntryGrid) getControl(entry)).selectRows(rows);
        if (rows.length > 0) {
            model.setCurrentRow(entry, rows[0]);
        }
    }

    /** Opens the list of a base-data field after its beforeF7Select listeners. */
    public void f7(String field) {
        DynamicProperty property = type.findProperty(field);
        if (property == null || !property.isBasedata()) {
            throw new KDBizException(field + " 不是基础资料字段");
        }
        // Nothing is picked in this F7: the list rows are only printed, and the field keeps its
        // value.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(property.getRefEntity());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        BasedataEdit edit = getControl(field);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, property, parameter);
        edit.getBeforeF7SelectListeners().forEach(listener -> listener.beforeF7Select(e));
        showForm(parameter);
    }

    /** Answers the open question: a plug-in's confirm, or the host's question on closing with changes. */
    public void answer(boolean yes) {
        if (closing) {
            closing = false;
            closed = yes;
            print(yes ? "closed" : "stays open");
        } else if (confirm != null) {
            ConfirmCallBackListener listener = confirm;
            confirm = null;
            listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), yes ? MessageBoxResult.Yes : MessageBoxResult.No));
        }
    }

    /** Raises beforeClosed; a model still changed after it asks before closing. */
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins.forEach(plugin -> plugin.beforeClosed(e));
        // The question about unsaved changes is only printed: answer(true) then marks the view
        // closed, and answer(false) keeps it open.
        closing = model.getDataChanged();
        closed = !closing;
        print(closing ? "confirm (OKCancel): 数据已修改，是否放弃修改并关闭？" : "closed");
    }

    public boolean isClosed() {
        return closed;
    }

    public void show() {
        DynamicObject data = model.getDataEntity();
        print("state of " + type.getName() + (model.getDataChanged() ? " (changed)" : "") + ": " + data);
        type.getEntries().forEach(entry -> printRows(entry.getName()));
        print("  hidden: " + hidden + ", disabled: " + disabled);
    }

    private void printRows(String entry) {
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        for (int i = 0; i < rows.size(); i++) {
            print("  " + entry + "[" + i + "] " + rows.get(i));
        }
    }

    /** The entry that newentry, deleteentry and select work on. */
    private String firstEntry() {
        return type.getEntries().isEmpty() ? null : type.getEntries().iterator().next().getName();
    }
}
