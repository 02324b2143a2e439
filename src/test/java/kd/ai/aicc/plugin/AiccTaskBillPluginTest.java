package kd.ai.aicc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.control.CodeEdit;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.Test;

class AiccTaskBillPluginTest extends HostTestSupport {

    private static String text(BaseView view, String key) {
        return view.<CodeEdit>getControl(key).getText();
    }

    @Test
    void t1OpenShowsPrettyRequestResultAndOnlyThisTasksHistory() {
        BaseView view = run("open aicc_task 5001");
        assertTrue(text(view, "codeeditap").contains("\n"));
        assertTrue(text(view, "codeeditap").contains("\"model\":\"m\""));
        assertTrue(printed(view, "list aicc_task_history in flexpanelap"));
        assertTrue(printed(view, "2 rows"));
        assertTrue(printed(view, "id=6002"));
        assertFalse(printed(view, "id=6003"));

        view = run("open aicc_task 5002");
        assertEquals("[1,2]", text(view, "codeeditap"));
        assertEquals("{\"answer\":\"ok\"}", text(view, "resultcodeeditap"));
    }

    @Test
    void t2StreamTaskShowsFormattedContentAndOtherTasksHideTheToggle() {
        BaseView view = run("open aicc_task 5001");
        assertEquals("hi", text(view, "resultcodeeditap"));
        assertEquals(true, view.getModel().getValue("streamtransform"));
        assertTrue(view.isVisible("streamtransform"));

        assertFalse(run("open aicc_task 5002").isVisible("streamtransform"));
    }

    @Test
    void t3EncryptedRequestShowsTheNoticeNotTheCiphertext() {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("aicc_task");
        task.set("requestbody_tag", Encrypters.encode("{\"secret\":\"prompt\"}"));
        BusinessDataServiceHelper.store(task);
        BaseView view = run("open aicc_task " + task.getPkValue());
        assertEquals("此提示词已加密，无法显示", text(view, "codeeditap"));
        assertFalse(String.join("\n", view.getLog()).contains("{aes}"));
    }

    @Test
    void t4ToggleSwitchesBetweenFormattedAndRawResult() {
        BaseView view = run("open aicc_task 5001", "set streamtransform 0");
        assertEquals("data: {\"delta\":\"hi\"}", text(view, "resultcodeeditap"));
        run("set streamtransform 1");
        assertEquals("hi", text(view, "resultcodeeditap"));
    }

    @Test
    void t5ClosingRightAfterOpeningAsksNothing() {
        BaseView view = run("open aicc_task 5001", "close");
        assertEquals("closed", view.getLog().get(view.getLog().size() - 1));
    }

    @Test
    void t6RefusedLicenceKeepsTenantAndInstanceShown() {
        BaseView view = run("open aicc_task 5001");
        assertTrue(view.isVisible("tenant"));
        assertTrue(view.isVisible("instance"));
    }
}
