package com.tormeria.http;

import com.tormeria.data.bean.UserLoginInfo;
import com.tormeria.data.bean.VersionInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty("ecall.server", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("ecall.server");
        server.shutdown();
    }

    /** Waits for the reply on the main thread. */
    static <T> HttpResult<T> await(HttpResult<T>[] box) throws InterruptedException {
        for (int i = 0; i < 1000 && box[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("no reply", box[0]);
        return box[0];
    }

    private <T> HttpResult<T> post(String body, final HttpCallBackListener<T> listener) throws Exception {
        server.enqueue(new MockResponse().setBody(body));
        final HttpResult<T>[] box = new HttpResult[1];
        Map<String, String> params = new HashMap<>();
        params.put("userId", null);
        HttpRequest.getInstance().post("/api/test", params, new HttpCallBackListener<T>() {
            @Override
            public void onBack(HttpResult<T> httpResult) {
                listener.onBack(httpResult);
                box[0] = httpResult;
            }
        });
        return await(box);
    }

    @Test
    public void dataIsReadAsTheListenersType() throws Exception {
        final Object[] got = new Object[3];
        post("{\"code\":1,\"msg\":\"ok\",\"data\":[{\"id\":\"7\",\"phone\":\"138\"}]}", new HttpCallBackListener<UserLoginInfo.User>() {
            @Override
            public void onBack(HttpResult<UserLoginInfo.User> r) {
                got[0] = ((List<UserLoginInfo.User>) (Object) r.data).get(0).phone;
            }
        });
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/test", request.getPath());
        assertTrue(request.getBody().readUtf8().contains("userId=&"));
        post("{\"code\":1,\"data\":{\"version\":3,\"forced\":\"1\"}}", new HttpCallBackListener<VersionInfo>() {
            @Override
            public void onBack(HttpResult<VersionInfo> r) {
                got[1] = r.data.version;
            }
        });
        HttpResult<String> text = post("{\"code\":2,\"msg\":\"m\",\"data\":{\"a\":1}}", new HttpCallBackListener<String>() {
            @Override
            public void onBack(HttpResult<String> r) {
                got[2] = r.data;
            }
        });
        assertEquals("138", got[0]);
        assertEquals(3, got[1]);
        assertEquals("{\"a\":1}", got[2]);
        assertEquals(2, text.code);
        assertEquals("m", text.msg);
    }

    @Test
    public void failuresGiveTheirOwnCodes() throws Exception {
        assertEquals(10010, post("<html>busy</html>", new HttpCallBackListener<String>() {
            @Override
            public void onBack(HttpResult<String> r) {
            }
        }).code);
        server.shutdown();
        final HttpResult<String>[] box = new HttpResult[1];
        HttpRequest.getInstance().post("/api/test", null, new HttpCallBackListener<String>() {
            @Override
            public void onBack(HttpResult<String> r) {
                box[0] = r;
            }
        });
        assertEquals(10007, await(box).code);
    }

    @Test
    public void absoluteHttpsUrlGoesToTheSetServer() throws Exception {
        server.enqueue(new MockResponse().setBody("eyJzdGF0dXMiOiIxIn0="));
        final HttpResult<String>[] box = new HttpResult[1];
        HttpRequest.getInstance().simplePost("https://www.shop.example//mapi/index.php?ctl=ecall_client&act=presentOpen", null,
                new HttpCallBackListener<String>() {
                    @Override
                    public void onBack(HttpResult<String> r) {
                        box[0] = r;
                    }
                });
        assertEquals("eyJzdGF0dXMiOiIxIn0=", await(box).text);
        assertEquals("//mapi/index.php?ctl=ecall_client&act=presentOpen", server.takeRequest().getPath());
    }
}
