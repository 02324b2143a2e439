// Stand-in for the kd.bos host platform (see README): the remote services the project calls: GaiService.embeddingCheck checks an
// embedding vector for real; the licence service always refuses.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String appId, String cloudId, String serviceName, String methodName, Object... params) {
        if ("LicenseService".equals(serviceName)) {
            throw new KDBizException("许可服务拒绝了请求");
        }
        return embeddingCheck((String) params[1], (Integer) params[2]);
    }

    /** Finds the first array of numbers in one response line and compares its length with the dimension. */
    private static Map<String, String> embeddingCheck(String line, int dimension) {
        Map<String, String> result = new HashMap<>();
        String message;
        try {
            List<?> vector = findVector(JSON.parse(line));
            message = vector == null ? "响应中没有向量"
                    : vector.size() != dimension ? "向量维度" + vector.size() + "与配置维度" + dimension + "不一致" : null;
        } catch (Exception e) {
            message = "响应不是JSON：" + e.getMessage();
        }
        result.put("status", String.valueOf(message == null));
        result.put("message", message);
        return result;
    }

    private static List<?> findVector(Object json) {
        if (json instanceof List && !((List<?>) json).isEmpty() && ((List<?>) json).stream().allMatch(Number.class::isInstance)) {
            return (List<?>) json;
        }
        Collection<?> children = json instanceof Map ? ((Map<?, ?>) json).values() : json instanceof List ? (List<?>) json : null;
        if (children != null) {
            for (Object child : children) {
                List<?> vector = findVector(child);
                if (vector != null) {
                    return vector;
                }
            }
        }
        return null;
    }
}
