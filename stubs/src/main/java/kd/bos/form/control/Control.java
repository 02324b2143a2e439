// Stand-in for the kd.bos host platform (see README): a control of a form.
package kd.bos.form.control;

import kd.bos.mvc.base.BaseView;

public class Control {

    private final String key;
    protected final BaseView view;

    public Control(String key, BaseView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }
}
