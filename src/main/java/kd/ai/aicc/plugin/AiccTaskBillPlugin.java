/*
 * Drives the task bill form by filling the model and two code editors from the saved task record
 * and keeping them consistent. Before binding, it hides the tenant and instance fields for
 * public-cloud client deployments, shows formatted stream output, and masks encrypted request
 * bodies. After binding, it pretty-prints the request JSON, fills the result editor and embeds the
 * task's history list in a panel. Toggling the stream-transform field switches the result editor
 * between the stored formatted and raw content, reloading the task from cache on each change.
 */
package kd.ai.aicc.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;

import kd.ai.aicc.core.DeployMethod;
import kd.ai.aicc.core.Utils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AiccTaskBillPlugin extends AbstractBillPlugIn {

    private String requestEditTab = "codeeditap";

    private String requestTag = "requestbody_tag";
    private String responseEditTab = "resultcodeeditap";

    private String responseTag = "result_tag";

    private Log logger = LogFactory.getLog(AiccTaskBillPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        DeployMethod deployMethod = Utils.checkLicenseType();
        if (DeployMethod.PUBLIC_CLOUND_CLIENT == deployMethod) {
            getView().setVisible(Boolean.FALSE, "tenant");
            getView().setVisible(Boolean.FALSE, "instance");
        }
        // Reads the saved task by the form's id from cache, so the shown values come from the
        // stored record rather than from edits in the model.
        DynamicObject taskObject = BusinessDataServiceHelper.loadSingleFromCache(getModel().getValue("id"), "aicc_task");
        if (taskObject != null) {
            String formatContent = taskObject.getString("formatcontent_tag");
            boolean isStream = (Boolean) getModel().getValue("isstream");
            if (isStream) {
                if (formatContent != null) {
                    getModel().setValue("result_tag", formatContent);
                    // Turns the toggle on so that it agrees with the formatted content just placed
                    // in result_tag.
                    getModel().setValue("streamtransform", "1");
                }
            } else {
                getView().setVisible(false, "streamtransform");
            }
            String requestBody = taskObject.getString("requestbody_tag");
            // Only the model value is replaced, here with a notice that the prompt is encrypted,
            // so the editor filled in afterBindData shows that notice instead of the ciphertext.
            if (Encrypters.isEncrypted(requestBody)) {
                getModel().setValue("requestbody_tag", ResManager.loadKDString("此提示词已加密，无法显示", "AiccTaskBillPlugin_15178774", "ai-aicc-plugin"));
            }
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Clears the dirty flag that values set in beforeBindData would raise, so closing does not
        // ask about unsaved changes.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        String jsonStr = (String) getModel().getValue(requestTag);
        if (StringUtils.isNotBlank(jsonStr)) {
            CodeEdit codeEdit = this.getView().getControl(requestEditTab);
            try {
                // parseObject expects a JSON object, so arrays or malformed text throw and fall to
                // the catch, which shows the text unchanged.
                JSONObject jsonObj = JSON.parseObject(jsonStr);
                String prettyStr = JSON.toJSONString(jsonObj, SerializerFeature.PrettyFormat);
                codeEdit.setText(prettyStr);
            } catch (Exception ex) {
                logger.error("aicc模型请求内容json格式化失败,展示原始内容");
                codeEdit.setText(jsonStr);
            }
        }
        String resultStr = (String) getModel().getValue(responseTag);
        // Unlike the request editor, the result editor is always set, even when the value is
        // blank.
        CodeEdit resultCodeEdit = this.getView().getControl(responseEditTab);
        resultCodeEdit.setText(resultStr);
        showHistoryList();
    }

    private void showHistoryList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("aicc_task_history");
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("flexpanelap");
        // Hands the current task id to the embedded list under the key taskId.
        parameter.setCustomParam("taskId", getModel().getValue("id"));
        parameter.setMultiSelect(false);
        this.getView().showForm(parameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, and a change to null is ignored.
        if (e.getChangeSet()[0].getNewValue() == null) {
            return;
        }
        else {
            String propertyValue = e.getChangeSet()[0].getNewValue().toString();
            DynamicObject taskObject = BusinessDataServiceHelper.loadSingleFromCache(getModel().getValue("id"), "aicc_task");
            // A new task has no stored record yet, so its own data is read instead.
            if (taskObject == null) {
                taskObject = getModel().getDataEntity();
            }
            String formatContent = taskObject.getString("formatcontent_tag");
            String unFormatContent = taskObject.getString("result_tag");
            if (e.getProperty().getName().equals("streamtransform")) {
                CodeEdit resultCodeEdit = this.getView().getControl(responseEditTab);
                // The new value is compared as text, so a Boolean true gives "true" and selects
                // the formatted content, while anything else, including "1", selects the raw
                // result.
                if (propertyValue.equals("true")) {
                    resultCodeEdit.setText(formatContent);
                } else {
                    resultCodeEdit.setText(unFormatContent);
                }
            }
            // Runs for every non-null property change, not only for the stream toggle.
            getView().updateView("result");
        }

    }
}
