/*
 * Shared helpers of the console: the deploy method read from the licence and the one HTTP client
 * that model requests go through.
 */
package kd.ai.aicc.core;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class Utils {

    private static final Log logger = LogFactory.getLog(Utils.class);

    private static final CloseableHttpClient CLIENT = HttpClients.custom()
            .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(10000).setConnectionRequestTimeout(10000).setSocketTimeout(60000).build())
            .build();

    /**
     * Asks the licence service for the deploy method; a refused request or an unknown answer gives
     * UNKNOWN, so nothing is treated as public cloud without the licence saying so.
     */
    public static DeployMethod checkLicenseType() {
        try {
            Object method = DispatchServiceHelper.invokeBizService("base", "lic", "LicenseService", "getDeployMethod");
            return DeployMethod.valueOf(String.valueOf(method));
        } catch (RuntimeException e) {
            logger.warn("读取许可的部署方式失败: {}", e.getMessage());
            return DeployMethod.UNKNOWN;
        }
    }

    public static CloseableHttpClient getClient() {
        return CLIENT;
    }
}
