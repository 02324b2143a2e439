/*
 * List plug-in of the task history (aicc_task_history). The task form embeds this list with the
 * custom parameter taskId; the list then shows only the history rows of that task.
 */
package kd.ai.aicc.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class AiccTaskHistoryListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        Object taskId = getView().getFormShowParameter().getCustomParam("taskId");
        if (taskId != null) {
            e.getQFilters().add(new QFilter("task", "=", taskId));
        }
    }
}
