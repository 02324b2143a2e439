package kd.ai.aicc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.Test;

class ServiceEditPluginTest extends HostTestSupport {

    private static final String KD_LLM_URL = "http://localhost:8090/kdpackage/v1/chat/completions";

    private static DynamicObject stored(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "aicc_service");
    }

    private static DynamicObject storedRow(long id) {
        return stored(id).getDynamicObjectCollection("entryentity").get(0);
    }

    @Test
    void s1OpenShowsTheStoredServiceAsDisplayed() {
        BaseView view = run("open aicc_service 1001");
        IDataModel model = view.getModel();
        assertFalse(view.isVisible("embeddingconfig"));
        assertEquals(20, model.getValue("customtoken"));
        assertTrue(view.isVisible("customtoken"));
        assertEquals(true, model.getValue("tablestatus"));
        assertEquals(2, model.getValue("num", 1));
        CardEntry cards = view.getControl("entryentity");
        assertTrue(cards.isChildVisible(0, "apikey"));
        assertFalse(cards.isChildVisible(0, "clientid"));
        assertFalse(cards.isChildVisible(1, "apikey"));
        assertEquals(KD_LLM_URL, model.getValue("modelurl", 1));
        assertFalse(model.getDataChanged());

        view = run("open aicc_service 1002");
        assertEquals(false, view.getModel().getValue("tablestatus"));
        assertFalse(view.isVisible("limitconfig"));
    }

    @Test
    void s2ComboLeavesOutDocParseAndAReferencedEmbeddingServiceIsLocked() {
        BaseView view = run("open aicc_service 1003");
        assertEquals(5, view.<ComboEdit>getControl("modeltype").getComboItems().size());
        assertFalse(view.isEnable("number"));
        assertFalse(view.isEnable("modeltype"));
        assertFalse(view.isEnable("embeddingconfig"));

        assertTrue(run("open aicc_service 1002").isEnable("number"));
        ComboEdit docParse = run("open aicc_service 1004").getControl("modeltype");
        assertEquals("DOC_PARSE", docParse.getComboItems().get(5).getValue());
    }

    @Test
    void s3NewServiceFromATemplate() {
        IDataModel model = run("open aicc_service - templateNo=tpl_bge").getModel();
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

    @Test
    void s4NewServiceFromAMapiPayload() {
        IDataModel model = run("open aicc_service - type=mapi data={\"modelTypeNumber\":\"LLM\",\"templateNo\":\"mapi_ds\","
                + "\"contextLength\":\"32k\",\"modelName\":\"DeepSeek-R1\",\"llmType\":\"openai_chat\",\"modelId\":\"ds\"}").getModel();
        assertEquals("mapi_ds", model.getValue("number"));
        assertEquals(1966012608783912960L, ((DynamicObject) model.getValue("llmtype")).getPkValue());
        assertEquals("32768", model.getValue("contexttoken"));
        assertEquals("ds", model.getValue("configmodel"));
        assertEquals("http://127.0.0.1:1/v1/chat", model.getValue("modelurl", 0));
        assertEquals("OAUTHTOKEN", model.getValue("authtype", 0));
        assertEquals("mapi-key", model.getValue("secretkey", 0));
    }

    @Test
    void s5ModelTypeSwitchesFieldGroups() {
        BaseView view = run("open aicc_service -", "set modeltype EMBEDDING");
        assertTrue(view.isVisible("embeddingconfig"));
        assertFalse(view.isVisible("contexttoken"));
        assertEquals(false, view.getModel().getValue("supportstream"));

        run("set modeltype LLM");
        assertEquals(1966012608783912960L, ((DynamicObject) view.getModel().getValue("llmtype")).getPkValue());
        assertTrue(view.isVisible("contexttoken"));

        run("set modeltype TTS");
        assertTrue(view.<ComboEdit>getControl("modelowner").isMustInput());
        assertFalse(view.isVisible("llmtype"));
        run("set modeltype RERANK");
        assertFalse(view.<ComboEdit>getControl("modelowner").isMustInput());
    }

    @Test
    void s6ContextTokenShowsCustomTokenOnlyForMinusOne() {
        BaseView view = run("open aicc_service -", "set contexttoken -1");
        assertTrue(view.isVisible("customtoken"));
        run("set contexttoken 8192");
        assertFalse(view.isVisible("customtoken"));
    }

    @Test
    void s7KdPackageSwitchAsksBeforeOverwritingRows() {
        BaseView view = run("open aicc_service 1001", "set lingeedatapackage 1", "answer no");
        IDataModel model = view.getModel();
        assertEquals("OAUTHTOKEN", model.getValue("authtype", 0));
        assertEquals(false, model.getValue("kddatapackage"));

        run("set kddatapackage 1");
        assertEquals("OAUTHTOKEN", model.getValue("authtype", 0));
        run("answer yes");
        assertEquals("KD_DATA_PACKAGE", model.getValue("authtype", 0));
        assertEquals(KD_LLM_URL, model.getValue("modelurl", 0));
        assertEquals(false, model.getValue("lingeedatapackage"));
        assertFalse(view.<CardEntry>getControl("entryentity").isChildVisible(0, "apikey"));
    }

    @Test
    void s7KdPackageSwitchRewritesEmptyRowsWithoutAskingFromTheDomainSetting() {
        System.setProperty("aicc.auth.llmpackage.url", "http://127.0.0.1:9/");
        try {
            BaseView view = run("open aicc_service -", "op newentry", "set kddatapackage 1");
            assertFalse(printed(view, "confirm"));
            assertEquals("KD_DATA_PACKAGE", view.getModel().getValue("authtype", 0));
            assertEquals("http://127.0.0.1:9/kdpackage/v1/chat/completions", view.getModel().getValue("modelurl", 0));
        } finally {
            System.clearProperty("aicc.auth.llmpackage.url");
        }
    }

    @Test
    void s8LingeePackageSwitchRewritesRowsOnYes() {
        IDataModel model = run("open aicc_service 1001", "set lingeedatapackage 1", "answer yes").getModel();
        assertEquals("Lingee", model.getValue("authtype", 0));
        assertEquals("http://localhost:8091/lingee/v1/chat/completions", model.getValue("modelurl", 1));
        assertEquals(false, model.getValue("kddatapackage"));
    }

    @Test
    void s9AuthTypeSwitchesThatCardsCredentialFields() {
        CardEntry cards = run("open aicc_service 1001", "set authtype:1 BAIDU").getControl("entryentity");
        assertTrue(cards.isChildVisible(1, "clientid"));
        assertFalse(cards.isChildVisible(1, "apikey"));
        assertTrue(cards.isChildVisible(0, "apikey"));
    }

    @Test
    void s10F7ListsOnlyApiStylesOfTheModelType() {
        BaseView view = run("open aicc_service 1002", "f7 llmtype");
        assertTrue(printed(view, "filter [modeltype = EMBEDDING]): 1 rows"));
        assertTrue(printed(view, "number=openai_embedding"));
    }

    @Test
    void s11ButtonOpensTheEmbeddingConfigList() {
        assertTrue(printed(run("open aicc_service 1001", "click buttonap1"), "list aicc_embedding_config (app aicc"));
    }

    @Test
    void s12SavingAChangedEmbeddingServiceWithAnOpenInstanceAsksFirst() {
        BaseView view = run("open aicc_service 1002", "click bar_save");
        assertFalse(printed(view, "confirm"));
        run("set configmodel changed", "click bar_save");
        assertTrue(printed(view, "confirm (OKCancel): 存在开启的实例"));
        assertNull(stored(1002).getString("configmodel"));
        run("answer yes");
        assertEquals("changed", stored(1002).getString("configmodel"));
    }

    @Test
    void s13SaveStoresConvertedValuesAndAReopenShowsThem() {
        BaseView view = run("open aicc_service 1001", "set clientid:0 cid", "set tablestatus 0", "click bar_save");
        DynamicObject service = stored(1001);
        assertEquals(20480, service.getInt("customtoken"));
        assertEquals("0", service.getString("enable"));
        DynamicObject row = storedRow(1001);
        assertTrue(Encrypters.isEncrypted(row.getString("clientid")));
        assertEquals("C", row.getString("instancestatus"));
        assertEquals(1001L, row.get("service_id"));
        assertNotNull(row.get("modifydatefield"));
        assertEquals(20, view.getModel().getValue("customtoken"));

        IDataModel reopened = run("open aicc_service 1001").getModel();
        assertEquals(20, reopened.getValue("customtoken"));
        assertEquals(false, reopened.getValue("tablestatus"));
    }

    @Test
    void s13SecondSaveDoesNotEncryptAgain() {
        run("open aicc_service 1001", "set clientid:0 cid", "click bar_save", "click bar_save");
        assertEquals("cid", Encrypters.decode(storedRow(1001).getString("clientid")));
    }

    @Test
    void s13ParallelLimitsCancelTheSave() {
        assertTrue(printed(run("open aicc_service 1001", "set maxparallel:0 1001", "click bar_save"), "tip: QPS策略最大并发数超出1000限制"));
        assertTrue(printed(run("open aicc_service 1001", "set paralleltype:0 RPM", "set maxparallel:0 60001", "click bar_save"),
                "tip: RPM策略最大并发数超出60000限制"));
        run("open aicc_service 1001", "set paralleltype:0 RPM", "set maxparallel:0 60000", "click bar_save");
        assertEquals(60000, storedRow(1001).getInt("maxparallel"));
    }

    @Test
    void s13SaveChecksStyleEmbeddingConfigAuthUrlAndJson() {
        assertTrue(printed(run("open aicc_service 1001", "set llmtype null", "click bar_save"), "请填写API出入参样式"));
        assertTrue(printed(run("open aicc_service 1002", "set embeddingconfig null", "click bar_save", "answer yes"), "请填写Embedding名称配置"));
        assertTrue(printed(run("open aicc_service 1001", "set authtype:0 BAIDU", "click bar_save"), "请填写认证URL地址"));
        assertTrue(printed(run("open aicc_service 1001", "set customparam:0 {bad", "click bar_save"), "请求体body字段解析格式异常"));
        assertTrue(printed(run("open aicc_service 1001", "set customheader:0 [1]", "click bar_save"), "请求头header字段解析格式异常"));
    }

    @Test
    void s13NewServiceNumberMustBeUnique() {
        BaseView view = run("open aicc_service -", "set llmtype 1966012608783912960", "set number chat_demo", "click bar_save");
        assertTrue(printed(view, "“服务编码” 值 “chat_demo” 已存在"));
        run("open aicc_service -", "set llmtype 1966012608783912960", "set number chat_new", "click bar_save");
        assertNotNull(BusinessDataServiceHelper.loadSingle("aicc_service", new QFilter[]{new QFilter("number", "=", "chat_new")}));
    }

    @Test
    void s14NewRowIsNumberedAndTakesThePackageAuth() {
        BaseView view = run("open aicc_service 1001", "set kddatapackage 1", "answer no", "op newentry");
        IDataModel model = view.getModel();
        assertEquals(3, model.getValue("num", 2));
        assertEquals("KD_DATA_PACKAGE", model.getValue("authtype", 2));
        assertEquals(KD_LLM_URL, model.getValue("modelurl", 2));
        assertEquals("OAUTHTOKEN", model.getValue("authtype", 0));
        assertFalse(view.<CardEntry>getControl("entryentity").isChildVisible(2, "apikey"));
    }

    @Test
    void s15DeletingARowRenumbersTheRest() {
        IDataModel model = run("open aicc_service 1001", "select 0", "op deleteentry").getModel();
        assertEquals(1, model.getEntryEntity("entryentity").size());
        assertEquals(1, model.getValue("num", 0));
        assertEquals("KD_DATA_PACKAGE", model.getValue("authtype", 0));
    }

    @Test
    void s16DeleteIgnoresInstanceAndTaskReferencesOnly() {
        run("open aicc_service 1002", "op delete");
        assertNull(stored(1002));
        assertTrue(printed(run("open aicc_service 1003", "op delete"), "数据已被 aicc_agent 引用"));
        assertNotNull(stored(1003));
    }
}
