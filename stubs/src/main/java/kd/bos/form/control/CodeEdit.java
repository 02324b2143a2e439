// Stand-in for the kd.bos host platform (see README): a code editor.
package kd.bos.form.control;

import kd.bos.mvc.base.BaseView;

public class CodeEdit extends Control {

    public CodeEdit(String key, BaseView view) {
        super(key, view);
    }

    public void setText(String text) {
        view.print("text " + getKey() + ":\n" + text);
    }
}
