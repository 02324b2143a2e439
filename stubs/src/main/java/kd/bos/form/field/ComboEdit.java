// Stand-in for the kd.bos host platform (see README): the editor of a combo field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.form.control.Control;
import kd.bos.mvc.base.BaseView;

public class ComboEdit extends Control {

    private List<ComboItem> items = new ArrayList<>();
    private boolean mustInput;

    public ComboEdit(String key, BaseView view) {
        super(key, view);
    }

    public List<ComboItem> getComboItems() {
        return items;
    }

    public void setComboItems(List<ComboItem> items) {
        this.items = items;
        StringJoiner text = new StringJoiner(", ");
        items.forEach(item -> text.add(item.getValue() + "=" + item.getCaption()));
        view.print("combo " + getKey() + ": " + text);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        view.print("must input " + getKey() + ": " + mustInput);
    }
}
