/*
 * These tests drive the aicc_service edit form through the scripted host inherited from
 * HostTestSupport. Each test passes commands to run (open, set, click, answer, op, select, f7) and
 * then checks three things: the live form model in view, the printed output and hidden/disabled
 * key lists, and the records a save wrote, read back through BusinessDataServiceHelper. Commands
 * run in order and state carries across calls within a test, so an answer only resolves the
 * confirm printed just before it, and a reopen shows what the previous save stored.
 */
package kd.ai.aicc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.Test;

class ServiceEditPluginTest extends HostTestSupport {

    private static final String KD_LLM_URL = "http://localhost:8090/kdpackage/v1/chat/completions";
    /**
     * The printed model-type combo with every type except DOC_PARSE, in display order; service
     * 1004 is expected to list DOC_PARSE as well, appended last.
     */
    private static final String ALL_BUT_DOC_PARSE = "LLM=大语言模型, EMBEDDING=向量模型, RERANK=重排序模型, AUDIO=语音识别, TTS=语音合成";

    private static DynamicObject stored(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "aicc_service");
    }

    private static DynamicObject storedRow(long id) {
        return stored(id).getDynamicObjectCollection("entryentity").get(0);
    }

    @Test
    void openShowsTheStoredServiceAsDisplayed() {
        String printed = run("open aicc_service 1001");
        IDataModel model = view.getModel();
        List<String> hidden = shown("hidden");
        assertTrue(hidden.contains("embeddingconfig"));
        assertEquals(20, model.getValue("customtoken"));
        assertFalse(hidden.contains("customtoken"));
        assertEquals(true, model.getValue("tablestatus"));
        assertEquals(2, model.getValue("num", 1));
        assertTrue(cardShows(printed, 0, "apikey"));
        assertFalse(cardShows(printed, 0, "clientid"));
        assertFalse(cardShows(printed, 1, "apikey"));
        assertEquals(KD_LLM_URL, model.getValue("modelurl", 1));
        // Filling the form with stored and converted values must not count as a user edit.
        assertFalse(model.getDataChanged());

        run("open aicc_service 1002");
        assertEquals(false, view.getModel().getValue("tablestatus"));
        assertTrue(shown("hidden").contains("limitconfig"));
    }

    @Test
    void comboLeavesOutDocParseAndAReferencedEmbeddingServiceIsLocked() {
        assertEquals(ALL_BUT_DOC_PARSE, last(run("open aicc_service 1003"), "combo modeltype: "));
        assertTrue(shown("disabled").containsAll(List.of("number", "modeltype", "embeddingconfig")));

        run("open aicc_service 1002");
        assertFalse(shown("disabled").contains("number"));
        assertEquals(ALL_BUT_DOC_PARSE + ", DOC_PARSE=文档解析", last(run("open aicc_service 1004"), "combo modeltype: "));
    }

    /**
     * "-" opens a new record; templateNo fills the header and exactly one row. contexttoken is
     * compared as the text "4096" while chunktoken is the int 512, so the field types matter to
     * these assertions.
     */
    @Test
    void newServiceFromATemplate() {
        run("open aicc_service - templateNo=tpl_bge");
        IDataModel model = view.getModel();
        assertEquals("bge_m3", model.getValue("number"));
        assertEquals("EMBEDDING", model.getValue("modeltype"));
        assertEquals("openai_embedding", ((DynamicObject) model.getValue("llmtype")).getString("number"));
        assertEquals(3001L, ((DynamicObject) model.getValue("embeddingconfig")).getPkValue());
        assertEquals(512, model.getValue("chunktoken"));
        assertEquals("4096", model.getValue("contexttoken"));
        assertEquals("对话", model.getValue("servicetag"));
        assertEquals(1, model.getEntryEntity("entryentity").size());
        assertEquals("http://127.0.0.1:1/v1", model.getValue("modelurl", 0));
        assertEquals("NONE", model.getValue("authtype", 0));
    }

    /**
     * The payload's contextLength "32k" must become "32768" (32 × 1024). llmType is given by
     * number but checked by the id of the record it resolves to, modelId lands in configmodel, and
     * templateNo becomes the service number.
     */
    @Test
    void newServiceFromAMapiPayload() {
        run("open aicc_service - type=mapi data={\"modelTypeNumber\":\"LLM\",\"templateNo\":\"mapi_ds\","
                + "\"contextLength\":\"32k\",\"modelName\":\"DeepSeek-R1\",\"llmType\":\"openai_chat\",\"modelId\":\"ds\"}");
        IDataModel model = view.getModel();
        assertEquals("mapi_ds", model.getValue("number"));
        assertEquals(1966012608783912960L, ((DynamicObject) model.getValue("llmtype")).getPkValue());
        assertEquals("32768", model.getValue("contexttoken"));
        assertEquals("ds", model.getValue("configmodel"));
        assertEquals("http://127.0.0.1:1/v1/chat", model.getValue("modelurl", 0));
        assertEquals("OAUTHTOKEN", model.getValue("authtype", 0));
        assertEquals("mapi-key", model.getValue("secretkey", 0));
    }

    /**
     * EMBEDDING shows embeddingconfig, hides contexttoken and turns streaming off. Switching back
     * to LLM refills llmtype and shows contexttoken again. TTS makes modelowner mandatory and
     * hides llmtype, while RERANK does not make it mandatory.
     */
    @Test
    void modelTypeSwitchesFieldGroups() {
        run("open aicc_service -", "set modeltype EMBEDDING");
        List<String> hidden = shown("hidden");
        assertFalse(hidden.contains("embeddingconfig"));
        assertTrue(hidden.contains("contexttoken"));
        assertEquals(false, view.getModel().getValue("supportstream"));

        run("set modeltype LLM");
        assertEquals(1966012608783912960L, ((DynamicObject) view.getModel().getValue("llmtype")).getPkValue());
        assertFalse(shown("hidden").contains("contexttoken"));

        assertEquals("true", last(run("set modeltype TTS"), "must input modelowner: "));
        assertTrue(shown("hidden").contains("llmtype"));
        assertEquals("false", last(run("set modeltype RERANK"), "must input modelowner: "));
    }

    /**
     * The custom token field is shown only while contexttoken holds -1; any real size such as 8192
     * hides it.
     */
    @Test
    void contextTokenShowsCustomTokenOnlyForMinusOne() {
        run("open aicc_service -", "set contexttoken -1");
        assertFalse(shown("hidden").contains("customtoken"));
        run("set contexttoken 8192");
        assertTrue(shown("hidden").contains("customtoken"));
    }

    /**
     * Answering no to the Lingee switch leaves the rows untouched and the KD flag off. Setting the
     * KD flag asks again and rewrites nothing until yes. Yes then rewrites every row and clears
     * the Lingee flag, since the two packages exclude each other.
     */
    @Test
    void kdPackageSwitchAsksBeforeOverwritingRows() {
        run("open aicc_service 1001", "set lingeedatapackage 1", "answer no");
        IDataModel model = view.getModel();
        assertEquals("OAUTHTOKEN", model.getValue("authtype", 0));
        assertEquals(false, model.getValue("kddatapackage"));

        run("set kddatapackage 1");
        assertEquals("OAUTHTOKEN", model.getValue("authtype", 0));
        String printed = run("answer yes");
        assertEquals("KD_DATA_PACKAGE", model.getValue("authtype", 0));
        assertEquals(KD_LLM_URL, model.getValue("modelurl", 0));
        assertEquals(false, model.getValue("lingeedatapackage"));
        assertFalse(cardShows(printed, 0, "apikey"));
    }

    @Test
    void kdPackageSwitchRewritesEmptyRowsWithoutAskingFromTheDomainSetting() {
        System.setProperty("aicc.auth.llmpackage.url", "http://127.0.0.1:9/");
        try {
            // The only row is a fresh empty one, so the switch rewrites it without printing a
            // confirm.
            assertFalse(run("open aicc_service -", "op newentry", "set kddatapackage 1").contains("confirm"));
            assertEquals("KD_DATA_PACKAGE", view.getModel().getValue("authtype", 0));
            assertEquals("http://127.0.0.1:9/kdpackage/v1/chat/completions", view.getModel().getValue("modelurl", 0));
        } finally {
            System.clearProperty("aicc.auth.llmpackage.url");
        }
    }

    /**
     * Yes on the Lingee switch rewrites every row, including row 1's URL, and turns the KD flag
     * off.
     */
    @Test
    void lingeePackageSwitchRewritesRowsOnYes() {
        run("open aicc_service 1001", "set lingeedatapackage 1", "answer yes");
        IDataModel model = view.getModel();
        assertEquals("Lingee", model.getValue("authtype", 0));
        assertEquals("http://localhost:8091/lingee/v1/chat/completions", model.getValue("modelurl", 1));
        assertEquals(false, model.getValue("kddatapackage"));
    }

    /**
     * Changing one row's auth type changes only that row's card: row 1 swaps apikey for clientid,
     * and row 0 still shows apikey.
     */
    @Test
    void authTypeSwitchesThatCardsCredentialFields() {
        String printed = run("open aicc_service 1001", "set authtype:1 BAIDU");
        assertTrue(cardShows(printed, 1, "clientid"));
        assertFalse(cardShows(printed, 1, "apikey"));
        assertTrue(cardShows(printed, 0, "apikey"));
    }

    /**
     * F7 on llmtype is filtered by the service's model type, which is EMBEDDING for 1002; one row
     * matches.
     */
    @Test
    void f7ListsOnlyApiStylesOfTheModelType() {
        String printed = run("open aicc_service 1002", "f7 llmtype");
        assertTrue(printed.contains("filter [modeltype = EMBEDDING]): 1 rows"));
        assertTrue(printed.contains("number=openai_embedding"));
    }

    @Test
    void buttonOpensTheEmbeddingConfigList() {
        assertTrue(run("open aicc_service 1001", "click buttonap1").contains("list aicc_embedding_config (app aicc"));
    }

    /**
     * An unchanged save asks nothing. After an edit, the save confirm appears and nothing is
     * written until yes, so configmodel stays null in the store until the answer.
     */
    @Test
    void savingAChangedEmbeddingServiceWithAnOpenInstanceAsksFirst() {
        assertFalse(run("open aicc_service 1002", "click bar_save").contains("confirm"));
        assertTrue(run("set configmodel changed", "click bar_save").contains("confirm (OKCancel): 存在开启的实例"));
        assertNull(stored(1002).getString("configmodel"));
        run("answer yes");
        assertEquals("changed", stored(1002).getString("configmodel"));
    }

    /**
     * tablestatus false is stored as enable "0" and reopens as false. The saved row gets an
     * encrypted clientid, status C, its header's id and a modify time, while the form still shows
     * the custom token as typed, 20.
     */
    @Test
    void saveStoresConvertedValuesAndAReopenShowsThem() {
        run("open aicc_service 1001", "set clientid:0 cid", "set tablestatus 0", "click bar_save");
        assertEquals("0", stored(1001).getString("enable"));
        DynamicObject row = storedRow(1001);
        assertTrue(Encrypters.isEncrypted(row.getString("clientid")));
        assertEquals("C", row.getString("instancestatus"));
        assertEquals(1001L, row.get("service_id"));
        assertNotNull(row.get("modifydatefield"));
        assertEquals(20, view.getModel().getValue("customtoken"));

        run("open aicc_service 1001");
        assertEquals(false, view.getModel().getValue("tablestatus"));
    }

    /**
     * 20 typed is stored as 20 × 1024 = 20480 and reopens as 20. The later saves fail, on 2000
     * parallel (over the QPS limit of 1000) and on a missing style, and must not scale the form
     * value again.
     */
    @Test
    void customTokenIsStoredTimes1024OnceAndReopensAsTyped() {
        run("open aicc_service -", "set llmtype 1966012608783912960", "set number chat_new", "set contexttoken -1", "set customtoken 20",
                "click bar_save");
        // A new record's id is not known ahead, so the saved record is found by its number.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("aicc_service", new QFilter[]{new QFilter("number", "=", "chat_new")});
        assertEquals(20480, saved.getInt("customtoken"));
        run("open aicc_service " + saved.getPkValue());
        assertEquals(20, view.getModel().getValue("customtoken"));

        run("open aicc_service 1001", "set maxparallel:0 2000", "click bar_save");
        assertEquals(20, view.getModel().getValue("customtoken"));
        run("set llmtype null", "click bar_save", "set llmtype 1966012608783912960", "set maxparallel:0 20", "click bar_save",
                "open aicc_service 1001");
        assertEquals(20, view.getModel().getValue("customtoken"));

        // With contexttoken set back to a real size, two more saves still leave 20480 stored, so
        // the hidden custom token is neither cleared nor scaled a second time.
        run("set contexttoken 32768", "click bar_save", "open aicc_service 1001", "click bar_save");
        assertEquals(20480, stored(1001).getInt("customtoken"));
    }

    /**
     * One decode yielding "cid" proves the second save did not encrypt the already encrypted value
     * again.
     */
    @Test
    void secondSaveDoesNotEncryptAgain() {
        run("open aicc_service 1001", "set clientid:0 cid", "click bar_save", "click bar_save");
        assertEquals("cid", Encrypters.decode(storedRow(1001).getString("clientid")));
    }

    /**
     * QPS allows at most 1000 and RPM at most 60000. 1001 and 60001 are rejected, while 60000
     * saves, so each bound is inclusive.
     */
    @Test
    void parallelLimitsCancelTheSave() {
        assertTrue(run("open aicc_service 1001", "set maxparallel:0 1001", "click bar_save").contains("tip: QPS策略最大并发数超出1000限制"));
        assertTrue(run("open aicc_service 1001", "set paralleltype:0 RPM", "set maxparallel:0 60001", "click bar_save")
                .contains("tip: RPM策略最大并发数超出60000限制"));
        run("open aicc_service 1001", "set paralleltype:0 RPM", "set maxparallel:0 60000", "click bar_save");
        assertEquals(60000, storedRow(1001).getInt("maxparallel"));
    }

    /**
     * Each line expects one validation message. The BAIDU auth check also covers row 1 while row 0
     * is selected. The header must parse as a JSON object, so the array [1] is rejected, as is the
     * malformed body {bad.
     */
    @Test
    void saveChecksStyleEmbeddingConfigAuthUrlAndJson() {
        assertTrue(run("open aicc_service 1001", "set llmtype null", "click bar_save").contains("请填写API出入参样式"));
        // 1002 has an open instance, so the save first asks for confirmation; the embedding-config
        // check runs only after the yes.
        assertTrue(run("open aicc_service 1002", "set embeddingconfig null", "click bar_save", "answer yes").contains("请填写Embedding名称配置"));
        assertTrue(run("open aicc_service 1001", "set authtype:0 BAIDU", "click bar_save").contains("请填写认证URL地址"));
        assertTrue(run("open aicc_service 1001", "set authtype:1 BAIDU", "select 0", "click bar_save").contains("请填写认证URL地址"));
        assertTrue(run("open aicc_service 1001", "set customparam:0 {bad", "click bar_save").contains("请求体body字段解析格式异常"));
        assertTrue(run("open aicc_service 1001", "set customheader:0 [1]", "click bar_save").contains("请求头header字段解析格式异常"));
    }

    /**
     * The duplicate-number message must come back on a repeated save and also after earlier saves
     * failed for other reasons, here a parallel limit and a missing style.
     */
    @Test
    void newServiceNumberMustBeUniqueAlsoAfterAFailedSave() {
        String duplicate = "“服务编码” 值 “chat_demo” 已存在";
        assertTrue(run("open aicc_service -", "set llmtype 1966012608783912960", "set number chat_demo", "click bar_save").contains(duplicate));
        assertTrue(run("click bar_save").contains(duplicate));
        run("open aicc_service -", "set number chat_demo", "op newentry", "set maxparallel:0 2000", "click bar_save",
                "set maxparallel:0 20", "click bar_save", "set llmtype 1966012608783912960");
        assertTrue(run("click bar_save").contains(duplicate));
    }

    /**
     * After answering no, existing rows keep OAUTHTOKEN, yet the added row, numbered 3, takes the
     * KD package auth and URL because the package flag is on.
     */
    @Test
    void newRowIsNumberedAndTakesThePackageAuth() {
        String printed = run("open aicc_service 1001", "set kddatapackage 1", "answer no", "op newentry");
        IDataModel model = view.getModel();
        assertEquals(3, model.getValue("num", 2));
        assertEquals("KD_DATA_PACKAGE", model.getValue("authtype", 2));
        assertEquals(KD_LLM_URL, model.getValue("modelurl", 2));
        assertEquals("OAUTHTOKEN", model.getValue("authtype", 0));
        assertFalse(cardShows(printed, 2, "apikey"));
    }

    /**
     * Deleting row 0 leaves the former row 1, which carries KD_DATA_PACKAGE auth, renumbered as 1.
     */
    @Test
    void deletingARowRenumbersTheRest() {
        run("open aicc_service 1001", "select 0", "op deleteentry");
        IDataModel model = view.getModel();
        assertEquals(1, model.getEntryEntity("entryentity").size());
        assertEquals(1, model.getValue("num", 0));
        assertEquals("KD_DATA_PACKAGE", model.getValue("authtype", 0));
    }

    /**
     * 1002 is deleted, but 1003's reference from aicc_agent blocks the delete and the record stays
     * stored.
     */
    @Test
    void deleteIgnoresInstanceAndTaskReferencesOnly() {
        run("open aicc_service 1002", "op delete");
        assertNull(stored(1002));
        assertTrue(run("open aicc_service 1003", "op delete").contains("数据已被 aicc_agent 引用"));
        assertNotNull(stored(1003));
    }
}
