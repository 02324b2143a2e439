/*
 * Opens forms of the console from another app's page.
 */
package kd.ai.aicc.core.util;

import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;

public class ShowFormUtil {

    /** Opens the list of an entity in a new tab, in the app of the page it is opened from. */
    public static void showBillListInMoreApp(String entity, String appId, BaseView view) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        parameter.setAppId(appId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
