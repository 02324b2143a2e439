// Stand-in for the kd.bos host platform (see README): the base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.base.BaseView;

public class AbstractListPlugin {

    private BaseView view;

    public BaseView getView() {
        return view;
    }

    public void setView(BaseView view) {
        this.view = view;
    }

    /** Raised before the list reads its rows; filters added to the event narrow them. */
    public void setFilter(SetFilterEvent e) {
    }
}
