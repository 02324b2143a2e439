/*
 * Builds the HTTP request of a task for an algorithm instance: the task's JSON body posted to the
 * instance url with its custom headers and the credential of its auth type. NONE and the two data
 * package types add none; OAUTHTOKEN sends a bearer token; BAIDU and XMINDAI first exchange the
 * client id and secret at the auth url for an access_token.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Task;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Authorization {

    public static HttpPost createPost(Instance instance, Task task) {
        String url = instance.getModelUrl();
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(task.getRequestBody(), ContentType.APPLICATION_JSON));
        if (StringUtils.isNotEmpty(instance.getCustomHeader())) {
            JSONObject headers = JSON.parseObject(instance.getCustomHeader());
            if (headers != null) {
                headers.forEach((name, value) -> post.addHeader(name, String.valueOf(value)));
            }
        }
        switch (instance.getAuthType()) {
            case OAUTHTOKEN:
                // A mapi service keeps its api key in the secret key field.
                String apiKey = StringUtils.isNotEmpty(instance.getApiKey()) ? instance.getApiKey() : instance.getSecretKey();
                post.addHeader("Authorization", "Bearer " + apiKey);
                break;
            case BAIDU:
                post.setURI(URI.create(url + (url.contains("?") ? "&" : "?") + "access_token=" + accessToken(instance)));
                break;
            case XMINDAI:
                post.addHeader("Authorization", "Bearer " + accessToken(instance));
                break;
            default:
                break;
        }
        return post;
    }

    private static String accessToken(Instance instance) {
        HttpPost post = new HttpPost(instance.getAuthUrl());
        post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("grant_type", "client_credentials"),
                new BasicNameValuePair("client_id", instance.getClientId()),
                new BasicNameValuePair("client_secret", instance.getSecretKey())), StandardCharsets.UTF_8));
        try (CloseableHttpResponse response = Utils.getClient().execute(post)) {
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            JSONObject json = body.trim().startsWith("{") ? JSON.parseObject(body) : new JSONObject();
            String token = json.getString("access_token");
            if (StringUtils.isEmpty(token)) {
                throw new KDBizException("获取access_token失败：" + body);
            }
            return token;
        } catch (IOException e) {
            throw new KDBizException("获取access_token失败：" + e.getMessage());
        }
    }
}
