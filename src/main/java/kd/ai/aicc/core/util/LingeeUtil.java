/*
 * Urls of the model data packages. A KD package url is the package domain plus the path of the
 * model type; once the users have moved to Lingee (the setting aicc.lingee.convert.finish), the
 * Lingee path is used on that domain. The getters without arguments give the Lingee address of the
 * bundle aicc_application with the Lingee path.
 */
package kd.ai.aicc.core.util;

import java.util.ResourceBundle;

public class LingeeUtil {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("aicc_application");

    public static boolean isGalaxyAndLingeeUserConvertFinish() {
        return Boolean.parseBoolean(System.getProperty("aicc.lingee.convert.finish", BUNDLE.getString("lingee.convert.finish")));
    }

    public static String getLingeeLLMUrl(boolean convertFinish, String domain) {
        return url(convertFinish, domain, "llm");
    }

    public static String getLingeeEmbeddingUrl(boolean convertFinish, String domain) {
        return url(convertFinish, domain, "embedding");
    }

    public static String getLingeeRerankUrl(boolean convertFinish, String domain) {
        return url(convertFinish, domain, "rerank");
    }

    public static String getLingeeLLMUrl() {
        return url(true, BUNDLE.getString("lingee.url"), "llm");
    }

    public static String getLingeeEmbeddingUrl() {
        return url(true, BUNDLE.getString("lingee.url"), "embedding");
    }

    public static String getLingeeRerankUrl() {
        return url(true, BUNDLE.getString("lingee.url"), "rerank");
    }

    private static String url(boolean lingee, String domain, String modelType) {
        String base = domain.endsWith("/") ? domain.substring(0, domain.length() - 1) : domain;
        return base + BUNDLE.getString((lingee ? "lingee" : "kd") + ".path." + modelType);
    }
}
