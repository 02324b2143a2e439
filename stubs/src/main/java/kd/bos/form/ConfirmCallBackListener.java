// Stand-in for the kd.bos host platform (see README): the plug-in that a question's answer goes back to.
package kd.bos.form;

import kd.bos.bill.AbstractBillPlugIn;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final AbstractBillPlugIn plugin;

    public ConfirmCallBackListener(String callBackId, AbstractBillPlugIn plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public AbstractBillPlugIn getPlugin() {
        return plugin;
    }
}
