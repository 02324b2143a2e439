/*
 * Tests of the task form (aicc_task), driven by typed actions on the host with test_data.json
 * loaded, checking what the form prints. Each test opens a task, by id or new ("-"), and then
 * inspects the request and result editors, the hidden keys and the embedded history list. Tasks
 * 5001 (a streaming task) and 5002 (a non-streaming one) come from that data.
 */
package kd.ai.aicc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.Test;

class AiccTaskBillPluginTest extends HostTestSupport {

    @Test
    void openShowsPrettyRequestResultAndOnlyThisTasksHistory() {
        String printed = run("open aicc_task 5001");
        // The stored request is shown pretty-printed with tab indents, not as the compact stored
        // text.
        assertTrue(editorShows(printed, "codeeditap", "{\n\t\"stream\":true,\n\t\"model\":\"m\"\n}"));
        assertTrue(printed.contains("list aicc_task_history in flexpanelap"));
        // The embedded history list has two rows for task 5001; row 6003 must not appear because
        // the list is filtered to this task.
        assertTrue(printed.contains("2 rows"));
        assertTrue(printed.contains("id=6002"));
        assertFalse(printed.contains("id=6003"));

        printed = run("open aicc_task 5002");
        assertTrue(editorShows(printed, "codeeditap", "[1,2]"));
        assertTrue(editorShows(printed, "resultcodeeditap", "{\"answer\":\"ok\"}"));
    }

    @Test
    void streamTaskShowsFormattedContentAndOtherTasksHideTheToggle() {
        // For a stream task the result editor shows the joined delta text, here "hi" from the line
        // data: {"delta":"hi"}.
        assertTrue(editorShows(run("open aicc_task 5001"), "resultcodeeditap", "hi"));
        assertEquals(true, view.getModel().getValue("streamtransform"));
        // The toggle is shown only for stream tasks; task 5002 hides it.
        assertFalse(shown("hidden").contains("streamtransform"));

        run("open aicc_task 5002");
        assertTrue(shown("hidden").contains("streamtransform"));
    }

    @Test
    void encryptedRequestShowsTheNoticeNotTheCiphertext() {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("aicc_task");
        // The body is stored encrypted, so the form must show the notice and never the {aes}
        // ciphertext.
        task.set("requestbody_tag", Encrypters.encode("{\"secret\":\"prompt\"}"));
        BusinessDataServiceHelper.store(task);
        String printed = run("open aicc_task " + task.getPkValue());
        assertTrue(editorShows(printed, "codeeditap", "此提示词已加密，无法显示"));
        assertFalse(printed.contains("{aes}"));
    }

    @Test
    void toggleSwitchesBetweenFormattedAndRawResult() {
        run("open aicc_task 5001");
        assertTrue(editorShows(run("set streamtransform 0"), "resultcodeeditap", "data: {\"delta\":\"hi\"}"));
        assertTrue(editorShows(run("set streamtransform 1"), "resultcodeeditap", "hi"));

        // A new task has no stored stream result, so with the toggle on the editor shows
        // formatcontent_tag as set.
        run("open aicc_task -", "set formatcontent_tag new");
        assertTrue(editorShows(run("set streamtransform 1"), "resultcodeeditap", "new"));
    }

    @Test
    void closingRightAfterOpeningAsksNothing() {
        run("open aicc_task 5001");
        // Nothing was changed after opening, so closing prints only "closed" and asks no
        // confirmation.
        assertEquals("closed\n", run("close"));
    }

    @Test
    void refusedLicenceKeepsTenantAndInstanceShown() {
        run("open aicc_task 5001");
        List<String> hidden = shown("hidden");
        // The host refuses the licence call, so the deploy method is UNKNOWN, and tenant and
        // instance must stay visible.
        assertFalse(hidden.contains("tenant") || hidden.contains("instance"));
    }
}
