/*
 * Backs the edit form of an algorithm service record (aicc_service) and its card entry of
 * algorithm instances. Each instance holds a url, an auth type, credentials and parallel limits.
 * Form events drive all of it: beforeBindData and afterBindData set field visibility and can
 * prefill the form from a template or from a "mapi" payload. propertyChanged switches field groups
 * by model type and lets the two data-package switches rewrite instance auth. beforeDoOperation
 * validates, encrypts credentials, guards the rate-limited connection test and scales customtoken.
 * afterDoOperation renumbers rows, reapplies a cached number and then undoes the customtoken scaling.
 * The customtoken field is shown in units of 1024 and stored multiplied, so the divide in
 * beforeBindData and afterDoOperation and the multiply in beforeDoOperation must stay paired.
 */
package kd.ai.aicc.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import kd.ai.aicc.core.Authorization;
import kd.ai.aicc.core.AuthorizationType;
import kd.ai.aicc.core.CacheHelper;
import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.Executor;
import kd.ai.aicc.core.Utils;
import kd.ai.aicc.core.XfWebSocketTestRunner;
import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.AiccResult;
import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Task;
import kd.ai.aicc.core.domain.embedding.EmbeddingRequestAdapter;
import kd.ai.aicc.core.domain.enuz.ModelAbilityEnum;
import kd.ai.aicc.core.domain.enuz.ModelType;
import kd.ai.aicc.core.domain.enuz.ServiceToNumberEnum;
import kd.ai.aicc.core.util.EngineCacheUtil;
import kd.ai.aicc.core.util.LingeeUtil;
import kd.ai.aicc.core.util.ShowFormUtil;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * Also registered as the before-F7 listener of the llmtype lookup, so the list of base models
 * offered there is filtered by the chosen model type.
 */
public class ServiceEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Entity of base model records; rows of it are loaded by number in getLLM and by id in
     * connectModel.
     */
    private static final String AICC_LLM = "aicc_llm";

    /**
     * Key of the model-type combo; its value selects nearly every visibility branch, the F7
     * filter, the package url choice and the checks in paramCheck.
     */
    private static String modelTypeControl = "modeltype";

    private static String llmTypeControl = "llmtype";

    private static String embeddingControl = "embeddingconfig";

    private static String SERVICE_ENTITY = "aicc_service";

    /**
     * The two data-package switches are kept mutually exclusive: turning one on sets the other to
     * false, both in propertyChanged and in confirmCallBack.
     */
    private static String kdDataPackage = "kddatapackage";

    private static String lingeeDataPackage = "lingeedatapackage";

    /**
     * Button that opens the embedding config list; it is shown and hidden together with the
     * embeddingconfig field.
     */
    private static final String BTN_OPEN = "buttonap1";

    private static final String BTN_CLOSE = "buttonap3";

    private static final String CUSTOM_CONFIG = "labelap2";

    /**
     * Read once when the class loads; used as the package domain whenever the system property
     * aicc.auth.llmpackage.url is empty.
     */
    private static final String defaultMaasUrl = loadDefaultMaasUrl();

    private static String loadDefaultMaasUrl() {
        // If the bundle or the key is missing, getBundle or getString throws
        // MissingResourceException during class initialisation, and the plugin class cannot load.
        ResourceBundle bundle = ResourceBundle.getBundle("aicc_application");
        return bundle.getString("maas.default.url");
    }

    private Log logger = LogFactory.getLog(ServiceEditPlugin.class);

    private static final String KEY_ENTRY = "entryentity";

    /**
     * Name of the local memory cache, with a timeout of 60, that holds the per-service
     * connection-test counters used in beforeDoOperation.
     */
    private static final String CONNECT_CACHE_KEY = "aicc_service_connect_count";

    private String embeddingEditKey = BTN_OPEN;

    private String embeddingConfigEntity = "aicc_embedding_config";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(embeddingEditKey);
        BasedataEdit fieldEdit = (BasedataEdit) this.getView().getControl(llmTypeControl);
        if (fieldEdit != null) {
            fieldEdit.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (control.getKey().equals(embeddingEditKey)) {
            String homeFormId = getView().getFormShowParameter().getAppId();
            ShowFormUtil.showBillListInMoreApp(embeddingConfigEntity, homeFormId, this.getView());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (key.equals("bar_save")) {
            boolean dataChanged = this.getView().getModel().getDataChanged();
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(KEY_ENTRY);
            boolean existOpenInstance = false;
            String modelType = (String) this.getModel().getValue(modelTypeControl);
            // The scan for an enabled instance runs only for EMBEDDING services with rows; for
            // every other type existOpenInstance stays false and the save goes through unchanged.
            if (dynamicObjects.size() > 0 && modelType.equals(ModelType.EMBEDDING.getValue())) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Boolean isOpen = (Boolean) dynamicObject.get("instanceenable");
                    if (isOpen) {
                        existOpenInstance = true;
                        break;
                    }
                }
            }

            // Both conditions are needed: an unchanged record with open instances, or a changed
            // one with none open, saves without the prompt.
            if (dataChanged && existOpenInstance) {
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("new_callBack", this);
                String msg = ResManager.loadKDString("存在开启的实例，建议测试通过后再开启", "ServiceEditPlugin_15178791", "ai-aicc-plugin");
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
            }
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Starts the save operation directly instead of clicking the toolbar item again.
        if ("new_callBack".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            getView().invokeOperation("save");
        } else if ("authtype_callback".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                kdDataPackageChange();
            }
            // The other switch is cleared whatever the answer, so the two package switches never
            // stay on together.
            getModel().setValue(lingeeDataPackage, false);
        } else if ("authtype_callback_lingee".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                lingeeDataPackageChange();
            }
            getModel().setValue(kdDataPackage, false);
        }
    }

    /**
     * Rewrites every instance row for the KD package switch. Each row's auth type becomes Lingee
     * when the user conversion check is finished, otherwise KD_DATA_PACKAGE. The model url is
     * built from the model type and the package domain; for example, RERANK uses
     * getLingeeRerankUrl(flag, domain). For other types modelUrl stays empty and the existing row
     * urls are kept.
     */
    private void kdDataPackageChange() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY);
        CardEntry cardEntry = getView().getControl(KEY_ENTRY);
        String modelType = (String) this.getModel().getValue(modelTypeControl);
        ModelType modelTypeEnum = ModelType.getModel(modelType);
        // The domain comes from the system property; if it is empty, the bundle default loaded at
        // class initialisation is used instead.
        String modelDomain = System.getProperty("aicc.auth.llmpackage.url");
        String modelUrl = "";
        if (StringUtils.isEmpty(modelDomain)) {
            logger.info(ResManager.loadKDString("MC没有配置流量包认证URL，赋值默认url", "ServiceEditPlugin_0", "ai-aicc-plugin"));
            modelDomain = defaultMaasUrl;
        }
        boolean galaxyAndLingeeUserConvertFinish = LingeeUtil.isGalaxyAndLingeeUserConvertFinish();
        if (modelTypeEnum != null) {
            switch (modelTypeEnum) {
                case LLM:
                    modelUrl = LingeeUtil.getLingeeLLMUrl(galaxyAndLingeeUserConvertFinish, modelDomain);
                    break;
                case EMBEDDING:
                    modelUrl = LingeeUtil.getLingeeEmbeddingUrl(galaxyAndLingeeUserConvertFinish, modelDomain);
                    break;
                case RERANK:
                    modelUrl = LingeeUtil.getLingeeRerankUrl(galaxyAndLingeeUserConvertFinish, modelDomain);
                    break;
                default:
                    break;
            }
        }
        // Values are set on all rows first, the card entry is refreshed, and only then are the
        // credential fields hidden on the refreshed cards.
        int size = rows.size();
        for (int i = 0; i < size; i++) {
            DynamicObject object = rows.get(i);
            if(galaxyAndLingeeUserConvertFinish){
                object.set("authtype", AuthorizationType.Lingee);
            }else {
                object.set("authtype", AuthorizationType.KD_DATA_PACKAGE);
            }
            if (StringUtils.isNotEmpty(modelUrl)) {
                object.set("modelurl", modelUrl);
            }
        }
        this.getView().updateView(KEY_ENTRY);
        for (int i = 0; i < size; i++) {
            DynamicObject object = rows.get(i);
            String authType = object.getString("authtype");
            // Both package auth types need no client id, secrets or api key, so all four fields
            // are hidden on those rows.
            if (authType.equals(AuthorizationType.KD_DATA_PACKAGE.name()) || authType.equals(AuthorizationType.Lingee.name())) {
                cardEntry.setChildVisible(false, i, "clientid", "secretkey", "usersecretkey", "apikey");
            }
        }
    }

    /**
     * Same flow as kdDataPackageChange, except every row gets AuthorizationType.Lingee and the
     * urls come from the no-argument LingeeUtil getters, with no domain lookup.
     */
    private void lingeeDataPackageChange() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY);
        CardEntry cardEntry = getView().getControl(KEY_ENTRY);
        String modelType = (String) this.getModel().getValue(modelTypeControl);
        ModelType modelTypeEnum = ModelType.getModel(modelType);
        String modelUrl = "";
        if (modelTypeEnum != null) {
            switch (modelTypeEnum) {
                case LLM:
                    modelUrl = LingeeUtil.getLingeeLLMUrl();
                    break;
                case EMBEDDING:
                    modelUrl = LingeeUtil.getLingeeEmbeddingUrl();
                    break;
                case RERANK:
                    modelUrl = LingeeUtil.getLingeeRerankUrl();
                    break;
                default:
                    break;
            }
        }
        int size = rows.size();
        for (int i = 0; i < size; i++) {
            DynamicObject object = rows.get(i);
            object.set("authtype", AuthorizationType.Lingee);
            if (StringUtils.isNotEmpty(modelUrl)) {
                object.set("modelurl", modelUrl);
            }
        }
        this.getView().updateView(KEY_ENTRY);
        for (int i = 0; i < size; i++) {
            DynamicObject object = rows.get(i);
            String authType = object.getString("authtype");
            if (authType.equals(AuthorizationType.Lingee.name())) {
                cardEntry.setChildVisible(false, i, "clientid", "secretkey", "usersecretkey", "apikey");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        ComboEdit modelTypeCombo = this.getView().getControl(modelTypeControl);
        if (e.getSource() instanceof BaseView) {
            String modelType = (String) this.getModel().getValue("modeltype");
            if (modelTypeCombo != null) {
                // The bound value is passed in so that a record already of the DOC_PARSE type
                // keeps that item in the combo.
                modelTypeCombo.setComboItems(createModelTypeComboItem(modelType));
            }
            if (modelType != null && modelType.equals("EMBEDDING")) {
                this.lockEmbeddingService();
            }
        }
        this.createModelData();
    }

    /**
     * Prefills a new service from the form's custom parameters. Type "mapi" builds a template from
     * the JSON in "data" and takes precedence; otherwise a non-empty "templateNo" loads a stored
     * template. With neither parameter, nothing is changed.
     */
    private void createModelData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String type = (String) formShowParameter.getCustomParam("type");
        if("mapi".equals(type)){
            this.buildDynamicObject((String) formShowParameter.getCustomParam("data"));
            return ;
        }
        Object templateNoObj = formShowParameter.getCustomParam("templateNo");
        if (templateNoObj != null) {
            if (StringUtils.isNotEmpty(templateNoObj.toString())) {
                updateModelData(this.getTemplateObj(templateNoObj.toString()), "");
            }
        }
    }

    /**
     * 构建模板信息
     */
    private void buildDynamicObject(String data) {
        if (StringUtils.isNotEmpty(data)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("aicc_service_template");
            DynamicObject dynamicObject = new DynamicObject(dataEntityType);
            JSONObject jsonObject = JSON.parseObject(data);
            String modelType = jsonObject.getString("modelTypeNumber");
            dynamicObject.set("billno", jsonObject.getString("templateNo"));
            dynamicObject.set("modeltype",modelType);
            dynamicObject.set("supplier", "");
            dynamicObject.set("context",jsonObject.getString("contextLength"));
            dynamicObject.set("modelname", jsonObject.getString("modelName"));
            DynamicObject llm = this.getLLM(jsonObject.getString("llmType"));
            dynamicObject.set("basellm", llm);
            dynamicObject.set("model", jsonObject.getString("modelId"));
            dynamicObject.set("abilitytag", jsonObject.getString("modelAbility"));
            // The enabled tenant record supplies the proxy url, the per-model-type proxy paths and
            // the api key that ends up in the first row's secretkey.
            DynamicObject apiTenantInfo = this.getApiTenantInfo();
            dynamicObject.set("clientid", "mapi");
            JSONObject parseObject = JSON.parseObject(apiTenantInfo.getString("proxypath"));
            String proxyUrl = removeEndSlash(apiTenantInfo.getString("proxyurl"));
            // The url is the proxy url without its trailing slash plus the proxy path stored for
            // this model type. For example, proxyurl "a/" with proxypath {"LLM":"/b"} and type LLM
            // gives "a/b".
            dynamicObject.set("url", proxyUrl + parseObject.getString(modelType));
            dynamicObject.set("authtype", "OAUTHTOKEN");
            this.updateModelData(dynamicObject, apiTenantInfo.getString("apikey"));
        }
    }

    /**
     * Removes exactly one trailing slash, so "x//" becomes "x/". Null, blank and slash-free values
     * are returned unchanged.
     */
    protected String removeEndSlash(String url) {
        if (StringUtils.isNotBlank(url) && url.endsWith("/")) {
            return url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * 获取租户配置信息
     */
    private DynamicObject getApiTenantInfo(){
        return BusinessDataServiceHelper.loadSingle("aicc_mapi_tenant", new QFilter[]{new QFilter("enable", "=", "1")});
    }

    /**
     * 获取大模型信息
     */
    private DynamicObject getLLM(String llmType){
        return BusinessDataServiceHelper.loadSingle(AICC_LLM, new QFilter[]{new QFilter("number", "=", llmType)});
    }

    @Override
    public void beforeBindData(EventObject e) {
        String formId = getView().getFormShowParameter().getFormId();
        if (formId.equals(SERVICE_ENTITY)) {
            Object typeObject = this.getModel().getValue("modeltype");
            if (typeObject != null && StringUtils.isNotEmpty(typeObject.toString())) {
                ModelType modelType = ModelType.getModel(typeObject.toString());
                if (modelType != null) {
                    switch (modelType) {
                        case LLM:
                            getView().setVisible(false, "chunktoken", "embeddingconfig", "buttonap1");
                            break;
                        case EMBEDDING:
                            getView().setVisible(false, "limitconfig");
                            getView().setVisible(false, "contexttoken");
                            getView().setVisible(false, "customtoken");
                            getView().setVisible(false, "labelap");
                            break;
                        case RERANK:
                            getView().setVisible(false, "limitconfig", "chunktoken", "contexttoken", "embeddingconfig", "buttonap1");
                            break;
                        case AUDIO:
                        case TTS:
                            this.doAudioChange();
                            break;
                        case DOC_PARSE:
                            getView().setVisible(false, "flexpanelap2", "limitconfig", "chunktoken", "customtoken", "contexttoken", "embeddingconfig", "buttonap1");
                            break;
                        default:
                            getView().setVisible(false, "customtoken", "labelap");
                            break;
                    }
                }
                // The stored customtoken is divided by 1024 for display whatever the context
                // token, as beforeDoOperation multiplies it back on every save; for example, a
                // stored 20480 shows as 20. A context token of "-1" means a custom size and shows it.
                Object contextValue = this.getModel().getValue("contexttoken");
                int customToken = (int) this.getModel().getValue("customtoken");
                this.getModel().setValue("customtoken", customToken / 1024);
                if (contextValue != null && contextValue.equals("-1")) {
                    this.getView().setVisible(true, "customtoken");
                    this.getView().setVisible(true, "labelap");
                } else {
                    this.getView().setVisible(false, "customtoken");
                    this.getView().setVisible(false, "labelap");
                }
                // enable is stored as a string; the form edits it through the tablestatus switch
                // and converts it back to "1"/"0" in beforeDoOperation.
                String status = (String) getModel().getValue("enable");
                getModel().setValue("tablestatus", status);
                DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY);
                CardEntry cardEntry = getView().getControl(KEY_ENTRY);
                int size = rows.size();
                // Read once here and reused for every KD package row below.
                boolean galaxyAndLingeeUserConvertFinish = LingeeUtil.isGalaxyAndLingeeUserConvertFinish();
                for (int i = 0; i < size; i++) {
                    DynamicObject object = rows.get(i);
                    // Rows are renumbered 1-based in display order each time data is bound.
                    object.set("num", i + 1);
                    String authType = object.getString("authtype");
                    if (StringUtils.isEmpty(authType)) {
                        cardEntry.setChildVisible(false, i, "clientid", "secretkey", "usersecretkey", "apikey");
                    } else if (authType.equals(AuthorizationType.KD_DATA_PACKAGE.name())) {
                        cardEntry.setChildVisible(false, i, "clientid", "secretkey", "usersecretkey", "apikey");
                        String cardModelUrl = object.getString("modelurl");
                        // Only KD package rows without a url get one, built the same way as in
                        // kdDataPackageChange. Types other than LLM, EMBEDDING and RERANK leave it
                        // null.
                        if (StringUtils.isEmpty(cardModelUrl)) {
                            //获取配置的流量包认证主页地址
                            String modelDomain = System.getProperty("aicc.auth.llmpackage.url");
                            if (StringUtils.isEmpty(modelDomain)) {
                                modelDomain = defaultMaasUrl;
                            }
                            switch (modelType) {
                                case LLM:
                                    cardModelUrl = LingeeUtil.getLingeeLLMUrl(galaxyAndLingeeUserConvertFinish, modelDomain);
                                    break;
                                case EMBEDDING:
                                    cardModelUrl = LingeeUtil.getLingeeEmbeddingUrl(galaxyAndLingeeUserConvertFinish, modelDomain);
                                    break;
                                case RERANK:
                                    cardModelUrl = LingeeUtil.getLingeeRerankUrl(galaxyAndLingeeUserConvertFinish, modelDomain);
                                    break;
                                default:
                                    break;
                            }
                            object.set("modelurl", cardModelUrl);
                        }
                    } else if (authType.equals(AuthorizationType.Lingee.name())) {
                        cardEntry.setChildVisible(false, i, "clientid", "secretkey", "usersecretkey", "apikey");
                    } else if (authType.equals(AuthorizationType.NONE.name())) {
                        cardEntry.setChildVisible(false, i, "clientid", "secretkey", "usersecretkey", "apikey");
                    } else if (authType.equals(AuthorizationType.OAUTHTOKEN.name())) {
                        cardEntry.setChildVisible(true, i, "apikey");
                        cardEntry.setChildVisible(false, i, "clientid", "secretkey", "usersecretkey");
                    } else {
                        cardEntry.setChildVisible(false, i, "apikey");
                        cardEntry.setChildVisible(true, i, "clientid", "secretkey", "usersecretkey");
                    }
                }
                // The setValue and set calls above would otherwise mark the record dirty, which
                // would show the save confirmation in beforeItemClick with no user edit.
                getModel().setDataChanged(false);
            }
        }
    }

    /**
     * 校验是否被引用
     *
     */
    public void lockEmbeddingService() {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(SERVICE_ENTITY);
        BasedataEntityType entityType = (BasedataEntityType) dynamicObject.getDataEntityType();
        long id = (long) this.getModel().getValue("id");
        if (id != 0) {
            List<BaseDataRefenceKey> refList = BaseDataRefrenceHelper.getAllRefs(entityType, id);
            for (BaseDataRefenceKey refenceKey : refList) {
                //排除算法实例和任务的引用
                if (refenceKey.getRefTable().equals("t_aicc_instance") || refenceKey.getRefTable().equals("t_aicc_task")) {
                    continue;
                } else {
                    getView().setEnable(false, "number", "modeltype", "embeddingconfig");
                    return;
                }
            }
        }
    }

    /**
     * 更新算法实例template
     */
    private void updateModelData(DynamicObject templateObj, String apiKey) {
        String modeltype = templateObj.getString("modeltype");
        String supplier = templateObj.getString("supplier");
        String context = templateObj.getString("context");
        int customcontext = templateObj.getInt("customcontext");
        String abilitytag = templateObj.getString("abilitytag");
        String modelname = templateObj.getString("modelname");
        DynamicObject basellm = templateObj.getDynamicObject("basellm");
        String modelStr = templateObj.getString("model");
        String clientid = templateObj.getString("clientid");
        String url = templateObj.getString("url");
        String authurl = templateObj.getString("authurl");
        long embmaxlen = templateObj.getLong("embmaxlen");
        String authtype = templateObj.getString("authtype");
        String embeddingConfig = templateObj.getString("embeddingconfig_id");

        IDataModel model = this.getModel();
        model.setValue("name", modelname);
        this.setModelNumber(templateObj, apiKey, modelname, model);
        model.setValue("version", "1.0");
        model.setValue("enable", true);
        model.setValue("status", "A");
        model.setValue("supportstream", true);
        model.setValue("tablestatus", true);
        if (StringUtils.isNotEmpty(modeltype)) {
            // The template stores the model type key; ModelType.getModel maps it to the combo
            // value.
            model.setValue("modeltype", ModelType.getModel(modeltype).getValue());
        }
        if (basellm != null) {
            model.setValue("llmtype", basellm.getPkValue());
        }
        if (StringUtils.isNotEmpty(supplier)) {
            model.setValue("modelowner", supplier);
        }

        if (kd.bos.util.StringUtils.isNotEmpty(context)) {
            // The context label is turned into a token count by getContextSize; for example, "32k"
            // becomes "32768". For "-1", the template's customcontext is copied into customtoken
            // as well.
            model.setValue("contexttoken", this.getContextSize(context));
            if ("-1".equals(context)) {
                model.setValue("customtoken", customcontext);
            }
        }
        if (StringUtils.isNotEmpty(embeddingConfig)) {
            model.setValue("embeddingconfig", embeddingConfig);
        }
        if (embmaxlen > 0) {
            model.setValue("chunktoken", embmaxlen);
        }
        if (StringUtils.isNotEmpty(abilitytag)) {
            // The template's ability key is mapped to the value the servicetag field expects.
            model.setValue("servicetag", ModelAbilityEnum.getModelValueByAbilityKey(abilitytag));
        }
        if (StringUtils.isNotEmpty(modelStr)) {
            model.setValue("configmodel", modelStr);
        }
        //算法实例中添加算法实例
        DynamicObjectCollection entryEntity = model.getEntryEntity(KEY_ENTRY);
        // Rows that already exist are left untouched, so a template applied to a form with
        // instances adds no second row.
        if (entryEntity != null && entryEntity.isEmpty()) {
            model.batchCreateNewEntryRow(KEY_ENTRY,1);
            model.setValue("num", 1, 0);
            model.setValue("paralleltype", "QPS", 0);
            model.setValue("maxparallel", 10, 0);
            model.setValue("modelurl", url, 0);
            model.setValue("authtype", authtype, 0);
            model.setValue("authurl", authurl, 0);
            model.setValue("instancedesc", "", 0);
            model.setValue("clientid", clientid, 0);
            if (StringUtils.isNotEmpty(apiKey)) {
                model.setValue("secretkey", apiKey, 0);
            }
        }
    }

    /**
     * Sets the service number only when modelname is non-empty. Without an api key, the number
     * comes from ServiceToNumberEnum by model name, if one is found; with an api key, it is the
     * template's billno.
     */
    private void setModelNumber(DynamicObject templateObj, String apiKey,String modelname, IDataModel model) {
        if (StringUtils.isNotEmpty(modelname)) {
            if(StringUtils.isEmpty(apiKey)){
                String serviceNumber = ServiceToNumberEnum.getServiceNumberByName(modelname);
                if (StringUtils.isNotEmpty(serviceNumber)) {
                    model.setValue("number",serviceNumber);
                }
            }else {
                model.setValue("number",templateObj.getString("billno"));
            }
        }
    }

    /**
     * Maps a context label to a token count with 1 k = 1024; for example, "lte4k" gives "4096" and
     * "128k" gives "131072". "-1" passes through as the custom marker, and any other label gives
     * "", which updateModelData stores as is.
     */
    private String getContextSize(String context) {
        String result = "";
        switch (context) {
            case "lte4k":
                result = "4096";
                break;
            case "8k":
                result = "8192";
                break;
            case "16k":
                result = "16384";
                break;
            case "32k":
                result = "32768";
                break;
            case "64k":
                result = "65536";
                break;
            case "128k":
                result = "131072";
                break;
            case "256k":
                result = "262144";
                break;
            case "-1":
                result = "-1";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Loads only the listed properties of the template with that billno; a property read in
     * updateModelData must appear in this list to be loaded. embeddingconfig is read there as
     * embeddingconfig_id.
     */
    private DynamicObject getTemplateObj(String templateNo) {
        QFilter qFilter = new QFilter("billno", "=", templateNo);
        String properties = "id,billno,billstatus,modeltype,supplier,context,customcontext,abilitytag,modelname,modeldesc,url,authurl,authtype,basellm,model,embmaxlen,clientid,embeddingconfig";
        return BusinessDataServiceHelper.loadSingle("aicc_service_template", properties, new QFilter[]{qFilter});
    }

    /**
     * Builds one combo item per ModelType with sequential ids from "0", leaving out the
     * document-parsing type. That type is appended, without an id, only when the current value is
     * DOC_PARSE, so existing records of that type still show their value while new ones cannot
     * choose it.
     */
    public static List<ComboItem> createModelTypeComboItem(String model) {
        ModelType[] modelTypes = ModelType.values();
        List<ComboItem> list = new ArrayList<>(modelTypes.length);
        int i = 0;
        for (ModelType modelType : modelTypes) {
            //去掉文档解析
            if (modelType.getName().equals(ResManager.loadKDString("文档解析", "ServiceEditPlugin_15178792", "ai-aicc-plugin"))) {
                continue;
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(modelType.getName()));
            comboItem.setValue(modelType.getValue());
            comboItem.setId(i + "");
            list.add(comboItem);
            i++;
        }
        if (model != null && model.equals(ModelType.DOC_PARSE.getValue())) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("文档解析", "ServiceEditPlugin_15178792", "ai-aicc-plugin")));
            comboItem.setValue(ModelType.DOC_PARSE.getValue());
            list.add(comboItem);
        }
        return list;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e.getChangeSet()[0].getNewValue() == null) {
            return;
        }
        String propertyValue = e.getChangeSet()[0].getNewValue().toString();
        if (e.getProperty().getName().equals(modelTypeControl)) {
            doModelTypeChange(propertyValue);
        }
        //处理大模型参数上下文变化切换
        if (e.getProperty().getName().equals("contexttoken")) {
            if (propertyValue.equals("-1")) {
                this.getView().setVisible(true, "customtoken");
                this.getView().setVisible(true, "labelap");
            } else {
                this.getView().setVisible(false, "customtoken");
                this.getView().setVisible(false, "labelap");
            }
        }
        // Turning the KD package switch on asks before overwriting when any row already has a url
        // or an auth type and a model type is chosen. Otherwise it rewrites the rows directly, and
        // only when rows exist. Either way the Lingee switch is cleared.
        if (e.getProperty().getName().equals(kdDataPackage)) {
            if (propertyValue.equals("true")) {
                DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY);
                boolean isExist = false;
                int size = rows.size();
                for (int i = 0; i < size; i++) {
                    DynamicObject object = rows.get(i);
                    String url = object.getString("modelurl");
                    String authType = object.getString("authtype");
                    // A single row with either value is enough to need the overwrite prompt, so
                    // the scan stops at the first one.
                    if (StringUtils.isNotEmpty(url) || StringUtils.isNotEmpty(authType)) {
                        isExist = true;
                        break;
                    }
                }
                String modelType = (String) this.getModel().getValue(modelTypeControl);
                if (isExist && (StringUtils.isNotEmpty(modelType))) {
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("authtype_callback", this);
                    String msg = ResManager.loadKDString("检测到您已经填写了url地址或者认证方式，勾选此选项后将自动修改您算法实例中的url地址和认证方式，是否为您覆盖？", "ServiceEditPlugin_15178666", "ai-aicc-plugin");
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
                } else {
                    if (rows.size() > 0) {
                        kdDataPackageChange();
                    }
                }
                getModel().setValue(lingeeDataPackage, false);
            }

        }
        // Mirror of the KD branch for the Lingee switch: prompt id "authtype_callback_lingee",
        // rewrite by lingeeDataPackageChange, and the KD switch cleared.
        if (e.getProperty().getName().equals(lingeeDataPackage)) {
            if (propertyValue.equals("true")) {
                DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY);
                boolean isExist = false;
                int size = rows.size();
                for (int i = 0; i < size; i++) {
                    DynamicObject object = rows.get(i);
                    String url = object.getString("modelurl");
                    String authType = object.getString("authtype");
                    if (StringUtils.isNotEmpty(url) || StringUtils.isNotEmpty(authType)) {
                        isExist = true;
                        break;
                    }
                }
                String modelType = (String) this.getModel().getValue(modelTypeControl);
                if (isExist && (StringUtils.isNotEmpty(modelType))) {
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("authtype_callback_lingee", this);
                    String msg = "检测到您已经填写了url地址或者认证方式，勾选此选项后将自动修改您算法实例中的url地址和认证方式，是否为您覆盖？";
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
                } else {
                    if (rows.size() > 0) {
                        lingeeDataPackageChange();
                    }
                }
                getModel().setValue(kdDataPackage, false);
            }
        }

        //授权方式发生变化
        if (e.getProperty().getName().equals("authtype")) {
            ChangeData[] changeSet = e.getChangeSet();
            if (changeSet != null && changeSet.length > 0) {
                CardEntry cardEntry = getView().getControl(KEY_ENTRY);
                for (ChangeData changeData : changeSet) {
                    int rowIndex = changeData.getRowIndex();
                    instanceAuthChange(cardEntry, rowIndex, propertyValue);
                }
            }
        }
    }

    /**
     * Makes modelowner optional first, because only the audio/TTS branch makes it required again.
     * A value that matches no type leaves visibility as it is.
     */
    private void doModelTypeChange(String propertyValue) {
        ComboEdit modelOwnerCombo = this.getView().getControl("modelowner");
        modelOwnerCombo.setMustInput(false);
        if (propertyValue.equals(ModelType.LLM.getValue())) {
            doLLMModelChange();
        } else if (propertyValue.equals(ModelType.RERANK.getValue())) {
            doRerankModelChange();
        } else if (propertyValue.equals(ModelType.EMBEDDING.getValue())) {
            doEMBModelChange();
        } else if (propertyValue.equals(ModelType.AUDIO.getValue()) || propertyValue.equals(ModelType.TTS.getValue())) {
            doAudioChange();
        }else if (propertyValue.equals(ModelType.DOC_PARSE.getValue())) {
            doDocParseModelChange();
        }
    }

    /**
     * 文档解析模型类型
     */
    private void doDocParseModelChange() {
        this.getView().setVisible(false, "flexpanelap2");
        this.getView().setVisible(false, "limitconfig");
        this.getView().setVisible(false, "customtoken");
        this.getView().setVisible(false, "contexttoken");
        this.getView().setVisible(false, "chunktoken", "embeddingconfig", "buttonap1", kdDataPackage, lingeeDataPackage);
    }

    /**
     * Audio and TTS require a model owner and hide token, tag, API-style, parallel, embedding and
     * package fields; they keep flexpanelap2 visible.
     */
    private void doAudioChange() {
        ComboEdit modelOwnerCombo = this.getView().getControl("modelowner");
        modelOwnerCombo.setMustInput(true);
        this.getView().setVisible(false, "limitconfig", "contexttoken", "customtoken", "labelap", "chunktoken", "servicetag", llmTypeControl, "paralleltype", "maxparallel", "embeddingconfig", "buttonap1",kdDataPackage,lingeeDataPackage);
        this.getView().setVisible(true, "flexpanelap2");
    }

    /**
     * Embedding shows chunk size, embedding config and its button plus the package switches, hides
     * the context-token fields, and turns streaming off.
     */
    private void doEMBModelChange() {
        this.getView().setVisible(false, "limitconfig");
        this.getView().setVisible(false, "contexttoken");
        this.getView().setVisible(false, "customtoken");
        this.getView().setVisible(false, "labelap");
        this.getView().setVisible(true, "chunktoken");
        this.getModel().setValue("supportstream", 0);
        this.getView().setVisible(true, "flexpanelap2", "servicetag", "embeddingconfig", llmTypeControl, BTN_OPEN);
        this.getView().setVisible(true, kdDataPackage, lingeeDataPackage);
    }

    /**
     * Rerank shows the API style, tags and package switches and hides all token and embedding
     * fields.
     */
    private void doRerankModelChange() {
        this.getView().setVisible(true, llmTypeControl);
        this.getView().setVisible(false, "limitconfig");
        this.getView().setVisible(false, "contexttoken");
        this.getView().setVisible(false, "customtoken");
        this.getView().setVisible(false, "labelap");
        this.getView().setVisible(false, "chunktoken", "embeddingconfig", "buttonap1");
        this.getView().setVisible(true, "flexpanelap2", "servicetag");
        this.getView().setVisible(true, kdDataPackage, lingeeDataPackage);
    }

    /**
     * LLM shows the context and limit fields, turns streaming on and hides the embedding fields.
     * When no API style is chosen, it sets a fixed default llmtype id. The custom token field is
     * shown only when the context token is "-1".
     */
    private void doLLMModelChange() {
        this.getView().setVisible(true, llmTypeControl);
        this.getView().setVisible(true, "contexttoken");
        this.getView().setVisible(true, "limitconfig", "servicetag");
        this.getView().setVisible(false, "chunktoken", "embeddingconfig", "buttonap1");
        this.getModel().setValue("supportstream", 1);
        this.getView().setVisible(true, "flexpanelap2");
        //设置默认选项
        String contextToken = (String) this.getModel().getValue("CONTEXTTOKEN");
        if (this.getModel().getValue("llmtype") == null) {
            this.getModel().setValue("llmtype", 1966012608783912960L);
        }
        if (contextToken == null) {
            this.getView().setVisible(false, "labelap");
            this.getView().setVisible(false, "customtoken");
        } else {
            if (contextToken.equals("-1")) {
                this.getView().setVisible(true, "labelap");
                this.getView().setVisible(true, "customtoken");
            } else {
                this.getView().setVisible(false, "labelap");
                this.getView().setVisible(false, "customtoken");
            }
        }
        this.getView().setVisible(true, kdDataPackage, lingeeDataPackage);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            IDataModel iDataModel = this.getView().getModel();
            // Parallel limits of every instance row: QPS at most 1000 and RPM at most 60000. For
            // example, QPS with a maximum of 1200 cancels the save, shows the message and leaves the
            // form as it was; other types or a null type are not checked.
            int rowCount = iDataModel.getEntryEntity(KEY_ENTRY).size();
            for (int row = 0; row < rowCount; row++) {
                String type = (String) iDataModel.getValue("paralleltype", row);
                if (type != null) {
                    int maxParallel = (int) iDataModel.getValue("maxparallel", row);
                    switch (type) {
                        case "QPS":
                            if (maxParallel > 1000) {
                                String message = ResManager.loadKDString("QPS策略最大并发数超出1000限制", "ServiceEditPlugin_15178777", "ai-aicc-plugin");
                                this.getView().showTipNotification(message);
                                args.setCancelMessage(message);
                                args.setCancel(true);
                                return;
                            }
                            break;
                        case "RPM":
                            if (maxParallel > 60000) {
                                String message = ResManager.loadKDString("RPM策略最大并发数超出60000限制", "ServiceEditPlugin_15178778", "ai-aicc-plugin");
                                this.getView().showTipNotification(message);
                                args.setCancelMessage(message);
                                args.setCancel(true);
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Runs before any value is converted or the id is set; any KDBizException it throws
            // aborts the save.
            this.paramCheck();
            long serviceId = (long) this.getModel().getValue("id");
            logger.info("save serviceId:{}", serviceId);
            // A new record gets its id here, before saving, so the rows can carry service_id and
            // the app cache key can use the id. A number other than the default placeholder is
            // first checked for uniqueness: a duplicate throws and stops the save before the id is
            // set; a unique one is cached as aicc_service_save_<id> for afterDoOperation to apply.
            if (serviceId == 0) {
                serviceId = DB.genLongId(SERVICE_ENTITY);
                String number = (String) this.getModel().getValue("number");
                logger.info("save number:{}", number);
                if (!number.equals(ResManager.loadKDString("Algo_随机码", "ServiceEditPlugin_15178779", "ai-aicc-plugin"))) {
                    QFilter qFilter = new QFilter("number", "=", number);
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(SERVICE_ENTITY, new QFilter[]{qFilter});
                    if (dynamicObject == null) {
                        IAppCache appCache = CacheHelper.getAppCache();
                        appCache.put("aicc_service_save_" + serviceId, number);
                    } else {
                        String msg = String.format(ResManager.loadKDString("“服务编码” 值 “%s” 已存在，请输入其他值", "ServiceEditPlugin_15178780", "ai-aicc-plugin"), number);
                        throw new KDBizException(msg);
                    }
                }
                this.getModel().setValue("id", serviceId);
            }

            // Turns the displayed customtoken back into tokens; for example, 20 becomes 20480. The
            // Save branch of afterDoOperation divides it again after saving.
            int customToken = (int) iDataModel.getValue("customtoken");
            iDataModel.setValue("customtoken", customToken * 1024);

            // The tablestatus switch maps to the enable string: on gives "1", off gives "0".
            boolean tableStatus = (boolean) this.getModel().getValue("tablestatus");
            getModel().setValue("enable", !tableStatus ? "0" : "1");

            // Every row gets the service id, a modify timestamp and status "C". Client id, secret
            // and user secret are encoded only when not already encrypted, so saving again does
            // not encode them twice.
            DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY);
            for (DynamicObject rowObject : rows) {
                rowObject.set("service_id", serviceId);
                rowObject.set("modifydatefield", new Timestamp(System.currentTimeMillis()));
                rowObject.set("instancestatus", "C");
                String clientId = (String) rowObject.get("clientid");
                String secretKey = (String) rowObject.get("secretkey");
                String userSecretKey = (String) rowObject.get("usersecretkey");
                if (StringUtils.isNotEmpty(clientId) && !Encrypters.isEncrypted(clientId)) {
                    rowObject.set("clientid", Encrypters.encode(clientId));
                }
                if (StringUtils.isNotEmpty(secretKey) && !Encrypters.isEncrypted(secretKey)) {
                    rowObject.set("secretkey", Encrypters.encode(secretKey));
                }
                if (StringUtils.isNotEmpty(userSecretKey) && !Encrypters.isEncrypted(userSecretKey)) {
                    rowObject.set("usersecretkey", Encrypters.encode(userSecretKey));
                }
            }
            // Clears the entity caches of services and instances, so later reads load the saved
            // values.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(SERVICE_ENTITY);
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(entityType);
            cacheManager.removeByDt();

            MainEntityType instanceEntityType = EntityMetadataCache.getDataEntityType("aicc_instance");
            DataEntityCacheManager instanceCacheManager = new DataEntityCacheManager(instanceEntityType);
            instanceCacheManager.removeByDt();
        }

        if (args.getSource() instanceof Donothing) {
            Donothing donothing = (Donothing) args.getSource();
            String operate = donothing.getOperateKey();
            switch (operate) {
                case "connecttest":
                    // Counts tests per service id in a local cache with timeout 60 and refuses
                    // once the count reaches 20. For example, the 21st test inside the window only
                    // shows the tip. The count rises before the test runs, so failed tests are
                    // counted as well.
                    LocalMemoryCache localMemoryCache = EngineCacheUtil.getLocalCacheByTimeOut(CONNECT_CACHE_KEY, 60);
                    String instanceKey = String.format("aicc_test_count_%s", getModel().getValue("id"));
                    Object cachedCount = localMemoryCache.get(instanceKey);
                    int count = cachedCount == null ? 0 : (int) cachedCount;
                    if (count >= 20) {
                        this.getView().showTipNotification(ResManager.loadKDString("测试过于频繁，请稍后再试！", "ServiceEditPlugin_15178755", "ai-aicc-plugin"));
                    } else {
                        if (count == 0) {
                            localMemoryCache.put(instanceKey, 1);
                        } else {
                            count++;
                            localMemoryCache.put(instanceKey, count);
                        }
                        connectModel();
                    }
                    break;
            }
        }

        if (args.getSource() instanceof Delete) {
            Delete delete = (Delete) args.getSource();
            // Delete skips reference checks from aicc_instance and aicc_task, the same tables that
            // lockEmbeddingService ignores.
            delete.getOption().setVariableValue("ignorerefentityids", "aicc_instance,aicc_task");
        }
    }

    /**
     * Save-time checks that throw KDBizException and so abort the operation. Non-LLM services get
     * contexttoken reset. Every type except audio and TTS needs an API style, and embedding also
     * needs an embedding config. BAIDU and XMINDAI auth need an auth url. customparam and
     * customheader must parse as JSON objects.
     */
    public void paramCheck() {
        String modelType = (String) this.getModel().getValue(modelTypeControl);
        if (!modelType.equals("LLM")) {
            this.getModel().setValue("contexttoken", '0');
        }
        if (!modelType.equals(ModelType.AUDIO.getValue()) && !modelType.equals(ModelType.TTS.getValue())) {
            DynamicObject llmType = (DynamicObject) this.getModel().getValue(llmTypeControl);
            if (llmType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写API出入参样式", "ServiceEditPlugin_15178783", "ai-aicc-plugin"));
                throw new KDBizException(ResManager.loadKDString("请填写API出入参样式", "ServiceEditPlugin_15178783", "ai-aicc-plugin"));
            }
        }
        if (modelType.equals("EMBEDDING")) {
            DynamicObject embeddingObject = (DynamicObject) this.getModel().getValue(embeddingControl);
            if (embeddingObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写Embedding名称配置", "ServiceEditPlugin_15178793", "ai-aicc-plugin"));
                throw new KDBizException(ResManager.loadKDString("请填写Embedding名称配置", "ServiceEditPlugin_15178793", "ai-aicc-plugin"));
            }
        }

        // authtype, authurl, customparam and customheader are checked on every instance row.
        int rowCount = this.getModel().getEntryEntity(KEY_ENTRY).size();
        for (int row = 0; row < rowCount; row++) {
            String authType = (String) this.getModel().getValue("authtype", row);
            if (authType != null) {
                if ((authType.equals("BAIDU") || authType.equals("XMINDAI"))) {
                    String authUrl = (String) this.getModel().getValue("authurl", row);
                    if (StringUtils.isEmpty(authUrl)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请填写认证URL地址", "ServiceEditPlugin_15178785", "ai-aicc-plugin"));
                        throw new KDBizException(ResManager.loadKDString("请填写认证URL地址", "ServiceEditPlugin_15178785", "ai-aicc-plugin"));
                    }
                }
            }

            String customParams = (String) this.getModel().getValue("customparam", row);
            String customHeader = (String) this.getModel().getValue("customheader", row);

            try {
                JSON.parseObject(customParams);
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("请求体body字段解析格式异常，请检查是否符合JSON规范。", "ServiceEditPlugin_15178794", "ai-aicc-plugin"));
            }
            try {
                JSON.parseObject(customHeader);
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("请求头header字段解析格式异常，请检查是否符合JSON规范。", "ServiceEditPlugin_15178795", "ai-aicc-plugin"));
            }
        }
    }

    /**
     * 构建算法实例对象
     */
    private Instance buildInstance(DynamicObject dynamicObject) {
        String authType = dynamicObject.getString("authtype");
        String modelUrl = dynamicObject.getString("modelurl");
        String authUrl = dynamicObject.getString("authurl");
        String clientId = dynamicObject.getString("clientid");
        String secretKey = dynamicObject.getString("secretkey");
        String userSecretKey = dynamicObject.getString("usersecretkey");
        String parallelType = dynamicObject.getString("paralleltype");
        String maxParallel = dynamicObject.getString("maxparallel");
        String apiKey = dynamicObject.getString("apikey");
        String customParams = dynamicObject.getString("customparam");
        String customHeader = dynamicObject.getString("customheader");
        //构建算法实例
        Instance instance = new Instance();
        instance.setAuthType(AuthorizationType.parse(authType));
        instance.setModelUrl(modelUrl);
        instance.setAuthUrl(authUrl);
        if (StringUtils.isNotEmpty(clientId)) {
            instance.setClientId(Encrypters.decode(clientId));
        }
        if (StringUtils.isNotEmpty(secretKey)) {
            instance.setSecretKey(Encrypters.decode(secretKey));
        }
        if (StringUtils.isNotEmpty(userSecretKey)) {
            instance.setProxyUserSecretKey(Encrypters.decode(userSecretKey));
        }
        if (StringUtils.isNotEmpty(apiKey)) {
            instance.setApiKey(Encrypters.decode(apiKey));
        }
        instance.setParallelType(parallelType);
        instance.setMaxParallel(Integer.parseInt(maxParallel));
        instance.setCustomParam(customParams);
        instance.setCustomHeader(customHeader);
        return instance;
    }


    /**
     * 连接算法实例
     */
    private void executeConnect(Instance instance, String params, String modelType) {
        boolean wsReq = false;
        //构建task
        Task task = new Task();
        task.setId(TaskDao.genTaskID());
        task.setStream(true);
        String modelUrl = instance.getModelUrl();
        if (StringUtils.isNotEmpty(modelUrl) && (modelUrl.startsWith("wss") || modelUrl.startsWith("ws"))) {
            wsReq = true;
            params = buildParams(params);
        }
        task.setRequestBody(params);
        task.setSourceCode("agent_platform");
        logger.info("requestBody:" + params);
        try {
            if (!wsReq) {
                reqByHttp(instance, task, modelType);
            } else {
                reqByWS(instance, task);
            }
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("测试失败", "ServiceEditPlugin_15178790", "ai-aicc-plugin"));
            throw new KDBizException(ResManager.loadKDString("测试失败", "ServiceEditPlugin_15178790", "ai-aicc-plugin"));
        }
    }

    /**
     * ws请求
     */
    private void reqByWS(Instance instance, Task task) {
        logger.info("开始ws测试请求。。。");
        XfWebSocketTestRunner xfWebSocketRunner = new XfWebSocketTestRunner();
        Executor.TaskRunner runner = new Executor.TaskRunner(task, instance);
        xfWebSocketRunner.run(runner);

        LocalMemoryCache localCache = EngineCacheUtil.getLocalCache("aicc");
        //获取测试结果
        String wsTag = "wsTest_" + task.getId();
        long startTime = System.currentTimeMillis();
        while (true) {
            if (System.currentTimeMillis() - startTime > 300000) {
                //移除缓存对象
                localCache.remove(wsTag);
                break;
            }
            //读取结果
            Object cached = localCache.get(wsTag);
            if (cached != null) {
                JSONObject jsonObject = JSON.parseObject(cached.toString());
                String result = jsonObject.getString("result");
                if (result != null) {
                    if (result.equals("success")) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("测试成功，连接正常。", "ServiceEditPlugin_001", "ai-aicc-plugin"));
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("测试失败", "ServiceEditPlugin_002", "ai-aicc-plugin"));
                    }
                    break;
                }
            }
        }
    }

    /**
     * http请求测试
     */
    private void reqByHttp(Instance instance, Task task,String modelType) {
        //构建请求
        HttpPost httpPost = Authorization.createPost(instance, task);
        RequestContext context = RequestContext.get();
        String traceId;
        if (Strings.isNullOrEmpty(context.getTraceId())) {
            traceId = UUID.randomUUID().toString();
        } else {
            traceId = context.getTraceId();
        }
        httpPost.addHeader("X-Request-Id", traceId);
        AiccResult result = new AiccResult();
        try (CloseableHttpResponse httpResponse = Utils.getClient().execute(httpPost)) {
            int errCode = httpResponse.getStatusLine().getStatusCode();
            logger.info("execute test task : {} response code: {}", task.getId(), errCode);
            HttpEntity entity = httpResponse.getEntity();
            if (errCode == 200) {
                // For embedding, every line of a 200 response is sent to the remote
                // GaiService.embeddingCheck together with the API style number and the configured
                // dimension. Each line produces its own success or failure notice.
                if (modelType.equals(ModelType.EMBEDDING.getValue())) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()))) {
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            DynamicObject llmObject = (DynamicObject) this.getModel().getValue("llmtype");
                            String number = llmObject.getString("number");
                            DynamicObject embeddingObject = (DynamicObject) this.getModel().getValue("embeddingconfig");
                            int dimension = embeddingObject.getInt("dimension");
                            Map<String, String> checkMap = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "embeddingCheck", number, line, dimension);
                            if (checkMap.get("status").equals("true")) {
                                this.getView().showSuccessNotification(ResManager.loadKDString("测试成功", "ServiceEditPlugin_15178789", "ai-aicc-plugin"));
                            } else {
                                String errorMessage = checkMap.get("message");
                                this.getView().showTipNotification(ResManager.loadKDString("测试失败,结果解析异常：", "ServiceEditPlugin_15178796", "ai-aicc-plugin") + errorMessage);
                            }
                        }
                    }
                } else {
                    result.setErrorCode("0");
                    this.getView().showSuccessNotification(ResManager.loadKDString("测试成功", "ServiceEditPlugin_15178789", "ai-aicc-plugin"));
                }
            } else {
                // On a non-200 status, the response body is shown. If the body is empty, the
                // status code is followed by the localized URL-check hint instead.
                String resp = EntityUtils.toString(entity, "UTF-8");
                result.setErrorCode(String.valueOf(errCode));
                if (StringUtils.isEmpty(resp)) {
                    resp = errCode + ResManager.loadKDString(" Found,请检查URL配置", "ServiceEditPlugin_15178797", "ai-aicc-plugin");
                }
                logger.error(ResManager.loadKDString("测试失败,模型本身报错，请排查模型问题，报错内容: ", "ServiceEditPlugin_15178790", "ai-aicc-plugin") + resp);
                result.setMessage(resp);
                this.getView().showTipNotification(ResManager.loadKDString("测试失败，模型本身报错，请排查模型问题，报错内容：", "ServiceEditPlugin_15178790", "ai-aicc-plugin") + resp);
            }
        } catch (Exception e) {
            logger.error(e.getMessage() + "," + httpPost.getURI().toString(), e);
            ErrorCode errorCode = Constant.httpError(instance.getHost(), e.getMessage());
            result.setErrorCode(errorCode.getCode());
            result.setMessage(errorCode.getMessage());
            this.getView().showTipNotification(ResManager.loadKDString("测试失败", "ServiceEditPlugin_15178790", "ai-aicc-plugin"));
        }
    }

    /**
     * Adds the chat parameters the WebSocket runner uses. For example, {"model":"m"} becomes
     * {"model":"m","parameter":{"chat":{"domain":"m","temperature":0.5}}}. An existing "parameter"
     * key is replaced; empty input is returned unchanged.
     */
    private String buildParams(String params) {
        if (StringUtils.isNotEmpty(params)) {
            JSONObject jsonObject = JSON.parseObject(params);
            if (jsonObject != null) {
                String model = jsonObject.getString("model");
                Map<String, Object> parameter = new HashMap<>();
                parameter.put("domain", model);
                parameter.put("temperature", 0.5);
                Map<String, Object> map = new HashMap<>();
                map.put("chat", parameter);
                jsonObject.put("parameter", map);
                return jsonObject.toJSONString();
            }
        }
        return params;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if (afterDoOperationEventArgs.getSource() instanceof NewEntry) {
            boolean isKdDataPackage = (boolean) this.getModel().getValue(kdDataPackage);
            boolean isLingeeDataPackage = (boolean) this.getModel().getValue(lingeeDataPackage);
            DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY);
            CardEntry cardEntry = getView().getControl(KEY_ENTRY);
            int size = rows.size();
            String modelType = (String) this.getModel().getValue("modeltype");
            ModelType modelTypeEnum = ModelType.getModel(modelType);
            for (int i = 0; i < size; i++) {
                DynamicObject object = rows.get(i);
                object.set("num", i + 1);
                //此步骤为流量包开关 算法实例新建行默认授权
                if (i == size - 1 && isKdDataPackage) {
                    //获取配置的流量包认证主页地址
                    String modelDomain = System.getProperty("aicc.auth.llmpackage.url");
                    if (StringUtils.isEmpty(modelDomain)) {
                        modelDomain = defaultMaasUrl;
                    }
                    boolean galaxyAndLingeeUserConvertFinish = LingeeUtil.isGalaxyAndLingeeUserConvertFinish();
                    String modelUrl = "";
                    if (modelTypeEnum != null) {
                        switch (modelTypeEnum) {
                            case LLM:
                                modelUrl = LingeeUtil.getLingeeLLMUrl(galaxyAndLingeeUserConvertFinish, modelDomain);
                                break;
                            case EMBEDDING:
                                modelUrl = LingeeUtil.getLingeeEmbeddingUrl(galaxyAndLingeeUserConvertFinish, modelDomain);
                                break;
                            case RERANK:
                                modelUrl = LingeeUtil.getLingeeRerankUrl(galaxyAndLingeeUserConvertFinish, modelDomain);
                                break;
                            default:
                                break;
                        }
                    }
                    object.set("modelurl", modelUrl);
                    object.set("authtype", AuthorizationType.KD_DATA_PACKAGE);
                }
                // The Lingee defaults apply only when the KD switch is off, so a new row never
                // gets both.
                if (i == size - 1 && isLingeeDataPackage && !isKdDataPackage) {
                    String modelUrl = "";
                    if (modelTypeEnum != null) {
                        switch (modelTypeEnum) {
                            case LLM:
                                modelUrl = LingeeUtil.getLingeeLLMUrl();
                                break;
                            case EMBEDDING:
                                modelUrl = LingeeUtil.getLingeeEmbeddingUrl();
                                break;
                            case RERANK:
                                modelUrl = LingeeUtil.getLingeeRerankUrl();
                                break;
                            default:
                                break;
                        }
                    }
                    object.set("modelurl", modelUrl);
                    object.set("authtype", AuthorizationType.Lingee);
                }
            }
            this.getView().updateView(KEY_ENTRY);
            for (int i = 0; i < size; i++) {
                DynamicObject object = rows.get(i);
                String authType = object.getString("authtype");
                instanceAuthChange(cardEntry, i, authType);
            }
        }
        if (afterDoOperationEventArgs.getSource() instanceof DeleteEntry) {
            DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY);
            int size = rows.size();
            for (int i = 0; i < size; i++) {
                DynamicObject object = rows.get(i);
                object.set("num", i + 1);
                this.getView().updateView("num", i);
            }
        }
        if (afterDoOperationEventArgs.getSource() instanceof Save) {
            DynamicObject dynamicObject = this.getModel().getDataEntity();
            String serviceId = dynamicObject.getString("id");
            IAppCache appCache = CacheHelper.getAppCache();
            // A number cached by beforeDoOperation for a new record is written back and saved a
            // second time. The cache entry is removed only when that save succeeds, so a failed
            // save leaves it in place.
            String serviceNumber = appCache.get("aicc_service_save_" + serviceId, String.class);
            if (serviceNumber != null) {
                dynamicObject.set("number", serviceNumber);
                this.getModel().setValue("number", serviceNumber);
                this.getView().updateView("number");
                OperationResult result = SaveServiceHelper.saveOperate(SERVICE_ENTITY, new DynamicObject[]{dynamicObject}, OperateOption.create());
                if (result.isSuccess()) {
                    appCache.remove("aicc_service_save_" + serviceId);
                }
            }
            // Undoes the multiply made before saving; for example, a saved 20480 shows as 20
            // again.
            int customToken = (int) this.getModel().getValue("customtoken");
            this.getModel().setValue("customtoken", customToken / 1024);
            DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY);
            CardEntry cardEntry = getView().getControl(KEY_ENTRY);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject object = rows.get(i);
                String authType = object.getString("authtype");
                instanceAuthChange(cardEntry, i, authType);
            }
        }
    }

    /**
     * Sets credential visibility on one card row by auth type. Empty, KD_DATA_PACKAGE, NONE and
     * Lingee hide all four fields; OAUTHTOKEN shows only apikey; any other type shows client id,
     * secret and user secret and hides apikey.
     */
    public void instanceAuthChange(CardEntry cardEntry, int i, String authType) {
        if(StringUtils.isEmpty(authType)){
            cardEntry.setChildVisible(false, i, "clientid", "secretkey", "usersecretkey", "apikey");
        }else {
            if (authType.equals(AuthorizationType.KD_DATA_PACKAGE.name()) || authType.equals(AuthorizationType.NONE.name()) || authType.equals(AuthorizationType.Lingee.name())) {
                cardEntry.setChildVisible(false, i, "clientid", "secretkey", "usersecretkey", "apikey");
            } else if (authType.equals(AuthorizationType.OAUTHTOKEN.name())) {
                cardEntry.setChildVisible(true, i, "apikey");
                cardEntry.setChildVisible(false, i, "clientid", "secretkey", "usersecretkey");
            } else {
                cardEntry.setChildVisible(false, i, "apikey");
                cardEntry.setChildVisible(true, i, "clientid", "secretkey", "usersecretkey");
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(fieldKey, llmTypeControl)) {
            QFilter qFilter = buildFilter();
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * 构建模型为创建算法服务的过滤器
     */
    private QFilter buildFilter() {
        String serviceType = (String) this.getModel().getValue(modelTypeControl);
        if (StringUtils.isNotEmpty(serviceType)) {
            return new QFilter("modeltype", "=", serviceType);
        } else {
            return null;
        }
    }

    /**
     * 进行连接测试
     */
    private boolean connectModel() {
        //获取当前的算法服务的值
        DynamicObject currentService = this.getModel().getDataEntity();
        String modelType = currentService.getString(modelTypeControl);
        if (modelType.equals("DOC_PARSE") || modelType.equals("AUDIO") || modelType.equals("TTS")) {
            this.getView().showTipNotification(ResManager.loadKDString("暂不支持该模型类型测试", "ServiceEditPlugin_15178781", "ai-aicc-plugin"));
            throw new KDBizException(ResManager.loadKDString("暂不支持该模型类型测试", "ServiceEditPlugin_15178781", "ai-aicc-plugin"));
        }
        String connectParam = "";
        // The base model is loaded again by the id of the selected llmtype, so its stored number
        // and testparams are used.
        long llmId = currentService.getLong("llmtype.id");
        //获取大模型算法的值
        DynamicObject llmObject = BusinessDataServiceHelper.loadSingle(llmId, AICC_LLM);
        if (modelType.equals("EMBEDDING")) {
            String number = llmObject.getString("number");
            DynamicObject embeddingObject = (DynamicObject) this.getModel().getValue("embeddingconfig");
            if (embeddingObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请检查配置，embedding名称不能为空！", "ServiceEditPlugin_15178798", "ai-aicc-plugin"));
                throw new KDBizException(ResManager.loadKDString("请检查配置，embedding名称不能为空！", "ServiceEditPlugin_15178798", "ai-aicc-plugin"));
            }
            connectParam = EmbeddingRequestAdapter.getRequest(number, embeddingObject.getLong("id"), this.getView());
        } else {
            connectParam = llmObject.getString("testparams");
        }
        String serviceModelConfig = (String) this.getModel().getValue("configmodel");
        EntryGrid entryGrid = (EntryGrid) this.getControl(KEY_ENTRY);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entity = this.getModel().getEntryEntity(KEY_ENTRY);
        if (selectRows != null && selectRows.length > 0) {
            //构建可执行的算法示例
            for (int selectRow : selectRows) {
                Map<String, Object> bodyMap = JSON.parseObject(connectParam, Map.class);
                DynamicObject dynamicObject = entity.get(selectRow);
                Instance instance = buildInstance(dynamicObject);
                String customParam = (String) dynamicObject.get("customparam");
                if (StringUtils.isNotEmpty(customParam)) {
                    Map<String, Object> customParamMap = JSON.parseObject(customParam, Map.class);
                    for (Map.Entry<String, Object> entry : customParamMap.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        // Keys already in the base model's test body take precedence over the
                        // row's custom parameters.
                        if (!bodyMap.containsKey(key)) {
                            bodyMap.put(key, value);
                        }
                    }
                }
                if (bodyMap.get("model") == null) {
                    if (StringUtils.isNotEmpty(serviceModelConfig)) {
                        bodyMap.put("model", serviceModelConfig);
                    }
                }
                executeConnect(instance, JSON.toJSONString(bodyMap), modelType);
            }
        }
        return true;
    }
}
