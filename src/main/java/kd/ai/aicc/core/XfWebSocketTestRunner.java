/*
 * Connection test of a WebSocket model server. It connects to the instance url, signed with the
 * instance's api key and secret when it has both (HMAC-SHA256 over host, date and request line),
 * sends the task body and reads the answer frames until the last one (header.status 2) or an
 * error code. The result, {"result":"success"} or {"result":"fail","message":...}, is put under
 * wsTest_<task id> in the local cache "aicc" on every path within a bounded time.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.util.EngineCacheUtil;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class XfWebSocketTestRunner {

    private static final Log logger = LogFactory.getLog(XfWebSocketTestRunner.class);

    /**
     * Bounds both the wait for the handshake and the wait for the final answer, so a run caches
     * its result after at most about twice this many seconds, well within the 300 seconds the
     * local cache keeps it.
     */
    private static final long TIMEOUT_SECONDS = 30;

    public void run(Executor.TaskRunner runner) {
        JSONObject result = new JSONObject();
        String failure;
        // Exceptions from signing, from a bad url or from a failed or slow handshake become the
        // failure text instead of escaping, so the cache write below still happens.
        try {
            failure = talk(signedUrl(runner.getInstance()), runner.getTask().getRequestBody());
        } catch (Exception e) {
            // Some exceptions carry no message; toString then gives at least the exception class.
            failure = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        result.put("result", failure == null ? "success" : "fail");
        if (failure != null) {
            logger.error("ws测试失败: " + failure);
            result.put("message", failure);
        }
        // The key joins the prefix with the task id, so task 42 is stored under wsTest_42, and the
        // value is the JSON text of result.
        EngineCacheUtil.getLocalCache("aicc").put("wsTest_" + runner.getTask().getId(), result.toJSONString());
    }

    /** Gives null when the server answered to the last frame without an error, else the reason. */
    private String talk(String url, String body) throws Exception {
        // Completed by whichever of checkFrame, onClose or onError decides first; later complete
        // calls are ignored, so an error frame followed by the server closing still reports the
        // error code.
        CompletableFuture<String> done = new CompletableFuture<>();
        WebSocket.Listener listener = new WebSocket.Listener() {
            // A text message can arrive in several parts; they are joined here until the part
            // marked last.
            private final StringBuilder frame = new StringBuilder();

            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                frame.append(data);
                if (last) {
                    checkFrame(frame.toString(), done);
                    // Cleared so that the next message starts empty.
                    frame.setLength(0);
                }
                // The WebSocket delivers further messages only on request, so without this no
                // frame after the first would reach the listener.
                webSocket.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                // A close before a frame with status 2 counts as a failure; after a success it
                // changes nothing.
                done.complete("连接已关闭：" + statusCode + " " + reason);
                return null;
            }

            @Override
            public void onError(WebSocket webSocket, Throwable error) {
                done.complete("连接出错：" + error);
            }
        };
        // Builds a new client for each run; the handshake times out after 10 seconds, get waits at
        // most TIMEOUT_SECONDS, and a failure throws on to run.
        WebSocket webSocket = HttpClient.newHttpClient().newWebSocketBuilder().connectTimeout(Duration.ofSeconds(10))
                .buildAsync(URI.create(url), listener).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        try {
            // The whole task body goes out as one final text message.
            webSocket.sendText(body, true);
            return done.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // Reached when no deciding frame, close or error arrived within the time limit.
            return "等待应答超时";
        } finally {
            // Drops the connection on every path, success included.
            webSocket.abort();
        }
    }

    /**
     * Decides on one whole message and leaves done open when the message is neither an error nor
     * the last, e.g. a frame with status 1.
     */
    private static void checkFrame(String text, CompletableFuture<String> done) {
        JSONObject frame;
        try {
            frame = JSON.parseObject(text);
        } catch (RuntimeException e) {
            done.complete("应答不是JSON：" + text);
            return;
        }
        // Frames with a header object are judged by it and others by their top level; a missing
        // code reads as 0, so {"header":{"code":10013,"message":"bad"}} fails with "10013 bad"
        // while {"header":{"code":0,"status":2}} succeeds.
        JSONObject header = frame.containsKey("header") ? frame.getJSONObject("header") : frame;
        if (header.getIntValue("code") != 0) {
            done.complete(header.getIntValue("code") + " " + header.getString("message"));
        } else if (header.getIntValue("status") == 2) {
            done.complete(null);
        }
    }

    private static String signedUrl(Instance instance) throws Exception {
        String url = instance.getModelUrl();
        // Without both keys the url is used unsigned.
        if (StringUtils.isEmpty(instance.getApiKey()) || StringUtils.isEmpty(instance.getSecretKey())) {
            return url;
        }
        URI uri = URI.create(url);
        // In UTC, so the RFC 1123 text ends in GMT.
        String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
        String origin = "host: " + uri.getHost() + "\ndate: " + date + "\nGET " + uri.getPath() + " HTTP/1.1";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(instance.getSecretKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The HMAC-SHA256 of that text under the secret key, in Base64.
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(origin.getBytes(StandardCharsets.UTF_8)));
        String authorization = String.format("api_key=\"%s\", algorithm=\"hmac-sha256\", headers=\"host date request-line\", signature=\"%s\"",
                instance.getApiKey(), signature);
        // The authorization line is Base64 and then URL encoded, as are the date and host, and all
        // three are appended with & when the url already has a query, else with ?.
        return url + (url.contains("?") ? "&" : "?") + "authorization="
                + URLEncoder.encode(Base64.getEncoder().encodeToString(authorization.getBytes(StandardCharsets.UTF_8)), "UTF-8")
                + "&date=" + URLEncoder.encode(date, "UTF-8") + "&host=" + URLEncoder.encode(uri.getHost(), "UTF-8");
    }
}
