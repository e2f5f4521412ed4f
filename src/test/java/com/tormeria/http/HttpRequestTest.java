/*
 * Runs HttpRequest against a local MockWebServer under Robolectric and checks how replies reach
 * HttpCallBackListener callbacks. setUp starts the server and points the "ecall.server" system
 * property at its port, and tearDown undoes both, so every test talks to its own server. post
 * queues one canned reply and sends a request with a null userId. await then pumps the main looper
 * until the callback has filled a slot of a shared array. The tests cover data typed by the
 * listener's type argument, the codes for a non-JSON reply and for a refused connection, and an
 * absolute https URL being sent to the set server.
 */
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
    /**
     * JUnit builds a new instance for every test method, so every test gets a fresh server with an
     * empty reply queue.
     */
    private MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty("ecall.server", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        // The property is cleared before shutdown so that no later test sends to the closed port.
        System.clearProperty("ecall.server");
        server.shutdown();
    }

    /** Runs the main looper until box[i] is set. */
    static Object await(Object[] box, int i) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 seconds in all. Idling the main looper runs the
        // callbacks that were posted to the main thread, which Robolectric would otherwise hold
        // back.
        for (int n = 0; n < 1000 && box[i] == null; n++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // If the slot is still null after the last round, the test fails with "no reply" instead
        // of going on with null.
        assertNotNull("no reply", box[i]);
        return box[i];
    }

    private void post(String body, HttpCallBackListener<?> listener) {
        server.enqueue(new MockResponse().setBody(body));
        Map<String, String> params = new HashMap<>();
        // The null value is kept on purpose: the assertion on the request body expects it to
        // arrive as an empty "userId=" field.
        params.put("userId", null);
        HttpRequest.getInstance().post("/api/test", params, listener);
    }

    @Test
    public void dataIsReadAsTheListenersType() throws Exception {
        final Object[] got = new Object[4];
        post("{\"code\":1,\"msg\":\"ok\",\"data\":[{\"id\":\"7\",\"phone\":\"138\"}]}", new HttpCallBackListener<UserLoginInfo.User>() {
            @Override
            public void onBack(HttpResult<UserLoginInfo.User> r) {
                // The reply's data is a JSON array, so at run time r.data holds a List even though
                // its declared type is User. The cast through Object makes this compile and reads
                // the first element's phone.
                got[0] = ((List<UserLoginInfo.User>) (Object) r.data).get(0).phone;
            }
        });
        assertEquals("138", await(got, 0));
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/test", request.getPath());
        // The pattern lets userId= stand at the start or after an &, with an & or the end right
        // after it. For example "userId=" and "a=1&userId=&b=2" both match.
        assertTrue(request.getBody().readUtf8().matches("(.*&)?userId=(&.*)?"));
        post("{\"code\":1,\"data\":{\"version\":3,\"forced\":\"1\"}}", new HttpCallBackListener<VersionInfo>() {
            @Override
            public void onBack(HttpResult<VersionInfo> r) {
                got[1] = r.data.version;
            }
        });
        assertEquals(3, await(got, 1));
        post("{\"code\":2,\"msg\":\"m\",\"data\":{\"a\":1}}", new HttpCallBackListener<String>() {
            @Override
            public void onBack(HttpResult<String> r) {
                got[2] = r.data;
                // An int plus a String joins them as text, so code 2 and msg "m" give "2m".
                got[3] = r.code + r.msg;
            }
        });
        // With a String listener, an object under data comes back as its raw JSON text rather than
        // as a parsed object.
        assertEquals("{\"a\":1}", await(got, 2));
        assertEquals("2m", got[3]);
    }

    private static class Codes implements HttpCallBackListener<String> {
        final Object[] box = new Object[1];

        @Override
        public void onBack(HttpResult<String> r) {
            box[0] = r;
        }

        HttpResult<String> result() throws InterruptedException {
            return (HttpResult<String>) await(box, 0);
        }
    }

    @Test
    public void failuresGiveTheirOwnCodes() throws Exception {
        Codes notJson = new Codes();
        post("<html>busy</html>", notJson);
        // An HTML page cannot be parsed as JSON, and the listener gets code 10010 instead of an
        // exception.
        assertEquals(10010, notJson.result().code);
        // After shutdown the next connection is refused, which the listener receives as code
        // 10007. Null params are accepted here.
        server.shutdown();
        Codes refused = new Codes();
        HttpRequest.getInstance().post("/api/test", null, refused);
        assertEquals(10007, refused.result().code);
    }

    @Test
    public void absoluteHttpsUrlGoesToTheSetServer() throws Exception {
        server.enqueue(new MockResponse().setBody("eyJzdGF0dXMiOiIxIn0="));
        Codes shop = new Codes();
        HttpRequest.getInstance().simplePost("https://www.shop.example//mapi/index.php?ctl=ecall_client&act=presentOpen", null, shop);
        // simplePost hands the reply body back unchanged in text, with no JSON parsing.
        assertEquals("eyJzdGF0dXMiOiIxIn0=", shop.result().text);
        // Only the host of the absolute URL is replaced by the set server. The path and query,
        // including the double slash, are kept as given.
        assertEquals("//mapi/index.php?ctl=ecall_client&act=presentOpen", server.takeRequest().getPath());
    }
}
