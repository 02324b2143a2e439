// Stand-in for the kd.bos host platform (see README): the editor of a combo field.
package kd.bos.form.field;

import java.util.List;
import java.util.StringJoiner;

import kd.bos.form.control.Control;
import kd.bos.mvc.base.BaseView;

public class ComboEdit extends Control {

    public ComboEdit(String key, BaseView view) {
        super(key, view);
    }

    public void setComboItems(List<ComboItem> items) {
        StringJoiner text = new StringJoiner(", ");
        items.forEach(item -> text.add(item.getValue() + "=" + item.getCaption()));
        view.print("combo " + getKey() + ": " + text);
    }

    public void setMustInput(boolean mustInput) {
        view.print("must input " + getKey() + ": " + mustInput);
    }
}
