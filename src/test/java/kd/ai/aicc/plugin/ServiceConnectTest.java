package kd.ai.aicc.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The connection test against model servers served on 127.0.0.1 by the test itself. */
class ServiceConnectTest extends HostTestSupport {

    /**
     * Each answer is a status and a body split at the first space; "404 " means an empty body, and
     * any other path gets 200 {}.
     */
    private static final Map<String, String> ANSWERS = Map.of(
            "/token", "200 {\"access_token\":\"tok\"}",
            "/boom", "500 boom",
            "/missing", "404 ",
            "/embed4", "200 {\"data\":[{\"embedding\":[0.1,0.2,0.3,0.4]}]}",
            "/embed3", "200 {\"data\":[{\"embedding\":[0.1,0.2,0.3]}]}");

    /**
     * Server handler threads add to this while the test thread reads it.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String url;

    @BeforeEach
    void serve() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A missing Authorization header is recorded as the text null, which the BAIDU test
            // relies on for the token request.
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] answer = ANSWERS.getOrDefault(exchange.getRequestURI().getPath(), "200 {}").split(" ", 2);
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            // An empty body is announced with length -1, meaning no response body.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /**
     * Matches a substring of any recorded request, in any order.
     */
    private boolean requested(String text) {
        return requests.stream().anyMatch(request -> request.contains(text));
    }

    @Test
    void httpTestPostsTheStyleBodyWithTheRowsParamsAndAuth() {
        // Row 0 of service 1001 carries the bearer key sk-test, and the posted body must hold the
        // style's test message and params, stream false and the row's model.
        assertTrue(run("open aicc_service 1001", "set modelurl:0 " + url + "/v1/chat", "select 0", "op connecttest").contains("success: 测试成功"));
        assertTrue(requested("/v1/chat Bearer sk-test "));
        assertTrue(requested("\"content\":\"你好\""));
        assertTrue(requested("\"temperature\":0.1"));
        assertTrue(requested("\"stream\":false"));
        assertTrue(requested("\"model\":\"deepseek-r1\""));
    }

    @Test
    void otherStatusShowsTheBodyOrTheUrlHintAndANetworkErrorFails() {
        // A 500 shows its body, a 404 with an empty body shows the url hint, and a refused
        // connection on port 1 gives only the failure tip.
        assertTrue(run("open aicc_service 1001", "select 0", "set modelurl:0 " + url + "/boom", "op connecttest").contains("报错内容：boom"));
        assertTrue(run("set modelurl:0 " + url + "/missing", "op connecttest").contains("报错内容：404 Found,请检查URL配置"));
        assertTrue(run("set modelurl:0 http://127.0.0.1:1/v1", "op connecttest").contains("tip: 测试失败"));
    }

    @Test
    void baiduAndXmindaiExchangeClientCredentialsForAToken() {
        // Under BAIDU the token request carries no Authorization header and a form-encoded body,
        // and the token tok is appended as ?access_token=tok because the model url has no query.
        run("open aicc_service 1001", "select 0", "set authtype:0 BAIDU", "set authurl:0 " + url + "/token", "set clientid:0 id",
                "set secretkey:0 sec", "set modelurl:0 " + url + "/v1", "op connecttest");
        assertTrue(requested("/token null grant_type=client_credentials&client_id=id&client_secret=sec"));
        assertTrue(requested("/v1?access_token=tok null"));
        // The same credentials under XMINDAI send the token as a bearer header instead, on the
        // bare url.
        run("set authtype:0 XMINDAI", "op connecttest");
        assertTrue(requested("/v1 Bearer tok"));
    }

    @Test
    void docParseIsNotTested() {
        // Service 1004 is a document parse model, which connecttest does not support.
        assertTrue(run("open aicc_service 1004", "select 0", "op connecttest").contains("暂不支持该模型类型测试"));
    }

    @Test
    void twentyFirstTestWithinAMinuteIsRefused() {
        // A new service with one row pointing at the refused port 1, so each test call fails fast
        // and twenty run quickly in a row.
        run("open aicc_service -", "set llmtype 1966012608783912960", "op newentry", "set modelurl:0 http://127.0.0.1:1/v1", "select 0");
        StringBuilder printed = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            printed.append(run("op connecttest"));
        }
        assertFalse(printed.toString().contains("测试过于频繁"));
        // The twenty-first call is refused before any request is made.
        assertTrue(run("op connecttest").contains("tip: 测试过于频繁，请稍后再试！"));
    }

    @Test
    void embeddingTestChecksTheVectorAgainstTheConfigDimension() {
        // The config of service 1002 has dimension 4, so the body carries dimensions 4 and a
        // four-number vector passes.
        assertTrue(run("open aicc_service 1002", "select 0", "set modelurl:0 " + url + "/embed4", "op connecttest").contains("success: 测试成功"));
        assertTrue(requested("\"input\":[\"测试\"]"));
        assertTrue(requested("\"dimensions\":4"));
        // A three-number vector against dimension 4 fails with the mismatch message.
        assertTrue(run("set modelurl:0 " + url + "/embed3", "op connecttest").contains("测试失败,结果解析异常：向量维度3与配置维度4不一致"));
    }

    @Test
    void webSocketTestReportsThroughTheLocalCache() throws Exception {
        // The first entry is the handshake path with its query, and later entries are the received
        // messages.
        List<String> received = new CopyOnWriteArrayList<>();
        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                received.add(handshake.getResourceDescriptor());
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                received.add(message);
                // Domain bad gets an error header with code 10013; domain cut gets status 1 and
                // then a close, so the runner sees the close before a last frame; anything else
                // gets status 2.
                boolean cut = message.contains("\"domain\":\"cut\"");
                conn.send(message.contains("\"domain\":\"bad\"") ? "{\"header\":{\"code\":10013,\"message\":\"bad\"}}"
                        : "{\"header\":{\"code\":0,\"status\":" + (cut ? 1 : 2) + "}}");
                if (cut) {
                    conn.close();
                }
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        ws.start();
        try {
            // Waits for the server to listen before the test connects.
            assertTrue(started.await(10, TimeUnit.SECONDS));
            // With row 0's api key and secretkey sec both present, the runner signs the url.
            assertTrue(run("open aicc_service 1001", "select 0", "set secretkey:0 sec",
                    "set modelurl:0 ws://127.0.0.1:" + ws.getPort() + "/v1/chat", "op connecttest").contains("success: 测试成功，连接正常。"));
            // The signed query carries authorization and the host 127.0.0.1.
            assertTrue(received.get(0).contains("authorization=") && received.get(0).contains("host=127.0.0.1"));
            assertTrue(received.get(1).contains("\"domain\":\"deepseek-r1\""));
            // configmodel becomes the domain of the sent body, which selects the server's error
            // answer.
            assertTrue(run("set configmodel bad", "op connecttest").contains("error: 测试失败"));
            // The server closes after a non-final frame, which the runner reports as a failure.
            assertTrue(run("set configmodel cut", "op connecttest").contains("error: 测试失败"));
        } finally {
            ws.stop();
        }
    }
}
