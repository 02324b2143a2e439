/*
 * Builds the request body of an embedding test for an API style (aicc_llm, by number) from an
 * embedding config (aicc_embedding_config): the style's testparams, when it has them, with the test
 * input, the config's model and its dimension.
 */
package kd.ai.aicc.core.domain.embedding;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EmbeddingRequestAdapter {

    public static String getRequest(String number, long configId, BaseView view) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(configId, "aicc_embedding_config");
        DynamicObject style = BusinessDataServiceHelper.loadSingle("aicc_llm", new QFilter[]{new QFilter("number", "=", number)});
        String testParams = style.getString("testparams");
        JSONObject body = StringUtils.isEmpty(testParams) ? new JSONObject() : JSON.parseObject(testParams);
        body.put("input", Collections.singletonList(ResManager.loadKDString("测试", "EmbeddingRequestAdapter_1", "ai-aicc-core")));
        if (StringUtils.isNotEmpty(config.getString("model"))) {
            body.put("model", config.getString("model"));
        }
        if (config.getInt("dimension") > 0) {
            body.put("dimensions", config.getInt("dimension"));
        }
        return body.toJSONString();
    }
}
