/*
 * An algorithm instance as a task runs on it: the model url, the auth type with its auth url and
 * decrypted credentials, the parallel limit and the custom body params and headers (JSON).
 */
package kd.ai.aicc.core.domain;

import java.net.URI;

import kd.ai.aicc.core.AuthorizationType;

public class Instance {

    /**
     * createPost switches on this, so it has to be set before a request is built.
     */
    private AuthorizationType authType;
    private String modelUrl;
    private String authUrl;
    private String clientId;
    /**
     * Used as the client secret in the token exchange, as the bearer key under OAUTHTOKEN when
     * apiKey is empty, and as the HMAC key of a signed WebSocket url.
     */
    private String secretKey;
    private String proxyUserSecretKey;
    /**
     * The preferred bearer key under OAUTHTOKEN; together with secretKey it turns on WebSocket url
     * signing.
     */
    private String apiKey;
    private String parallelType;
    private int maxParallel;
    private String customParam;
    /**
     * A JSON object; createPost adds each entry as a header, with its value turned into text.
     */
    private String customHeader;

    /** The host of the model url. */
    public String getHost() {
        return URI.create(modelUrl).getHost();
    }

    public AuthorizationType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthorizationType authType) {
        this.authType = authType;
    }

    public String getModelUrl() {
        return modelUrl;
    }

    public void setModelUrl(String modelUrl) {
        this.modelUrl = modelUrl;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setProxyUserSecretKey(String proxyUserSecretKey) {
        this.proxyUserSecretKey = proxyUserSecretKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setParallelType(String parallelType) {
        this.parallelType = parallelType;
    }

    public void setMaxParallel(int maxParallel) {
        this.maxParallel = maxParallel;
    }

    public void setCustomParam(String customParam) {
        this.customParam = customParam;
    }

    public String getCustomHeader() {
        return customHeader;
    }

    public void setCustomHeader(String customHeader) {
        this.customHeader = customHeader;
    }
}
