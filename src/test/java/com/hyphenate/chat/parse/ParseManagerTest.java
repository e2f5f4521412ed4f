/*
 * Robolectric tests that point HttpRequest at a MockWebServer through the ecall.server property.
 * They check how contact and profile lookups turn replies into users, caches and stored contacts.
 * Each test queues a canned reply, triggers a call, and polls the main looper until a callback
 * fills a one-slot box. It then reads back the request body the server received.
 */
package com.hyphenate.chat.parse;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.DemoHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.db.DemoDBManager;
import com.hyphenate.chat.utils.UserInfoCache;
import com.hyphenate.easeui.domain.EaseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ParseManagerTest {
    private MockWebServer server = new MockWebServer();
    /**
     * One slot shared by the callbacks and result(); result() clears it after each read, so the
     * next wait starts from null.
     */
    private Object[] box = new Object[1];

    @Before
    public void setUp() throws Exception {
        server.start();
        // Set before anything is sent, so every HttpRequest call in a test reaches the mock
        // server.
        System.setProperty("ecall.server", "http://127.0.0.1:" + server.getPort());
        // what a logout leaves (the singletons outlive a test)
        DemoHelper.getInstance().getUserProfileManager().reset();
        DemoHelper.getInstance().logout(true, null);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("ecall.server");
        server.shutdown();
    }

    private void reply(String body) {
        // A bare value is wrapped as successful data; for example, "[]" becomes
        // {"code":1,"data":[]}. A body starting with { is sent unchanged, so error codes can be
        // tested.
        server.enqueue(new MockResponse().setBody(body.startsWith("{") ? body : "{\"code\":1,\"data\":" + body + "}"));
    }

    private String requestBody() throws InterruptedException {
        // takeRequest returns null after 5 s, so a request that was never sent fails here instead
        // of hanging.
        return server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8();
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times at 10 ms intervals, about 5 s in all. The main looper is idled
        // each time so callbacks posted to it can run.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("no callback", done.call());
    }

    /** The callback's value; an error comes as "code msg". */
    @SuppressWarnings("unchecked")
    private <T> T result() throws Exception {
        waitUntil(() -> box[0] != null);
        T value = (T) box[0];
        box[0] = null;
        return value;
    }

    private <T> EMValueCallBack<T> cb() {
        return new EMValueCallBack<T>() {
            @Override
            public void onSuccess(T value) {
                box[0] = value;
            }

            @Override
            public void onError(int code, String error) {
                box[0] = code + " " + error;
            }
        };
    }

    @Test
    public void contactInfosMergeIntoContactsCacheAndStoredContacts() throws Exception {
        // a contact added to the roster is stored and its profile fetched into it
        reply("[{\"username\":\"bob\",\"nick\":\"Bob\",\"phone\":\"138\",\"id\":\"7\",\"imId\":\"bob\"}]");
        EMClient.getInstance().contactManager().addContact("bob", "");
        assertTrue(requestBody().contains("imIds=bob"));
        final EaseUser contact = DemoHelper.getInstance().getContactList().get("bob");
        waitUntil(() -> "Bob".equals(contact.getNick()));
        // The reply's phone must reach the stored contact list, not just the in-memory contact.
        assertEquals("138", DemoDBManager.getInstance().getContactList().get("bob").getPhone());

        reply("[{\"username\":\"bob\",\"nick\":\"Bobby\"},{\"username\":\"carol\",\"nick\":\"Carol\"}]");
        ParseManager.getInstance().getContactInfos(Arrays.asList("bob", "carol"), this.<List<EaseUser>>cb());
        assertEquals(2, this.<List<EaseUser>>result().size());
        // The ids go out comma-joined and form-encoded, so bob,carol appears as bob%2Ccarol.
        assertTrue(requestBody().contains("imIds=bob%2Ccarol"));
        assertEquals("Bobby", contact.getNick());
        // The user cache holds the very EaseUser object that was updated in place.
        assertSame(contact, UserInfoCache.getInstance().getUser("bob"));
        assertEquals("Carol", UserInfoCache.getInstance().getUser("carol").getNick());
        Map<String, EaseUser> stored = DemoDBManager.getInstance().getContactList();
        assertEquals("Bobby", stored.get("bob").getNick());
        // carol was fetched but never added as a contact, so she is only in the user cache, not in
        // either contact list.
        assertFalse(stored.containsKey("carol"));
        assertFalse(DemoHelper.getInstance().getContactList().containsKey("carol"));
    }

    @Test
    public void userInfoIsTheFirstEntryElseAnError() throws Exception {
        reply("[{\"username\":\"dave\",\"nick\":\"Dave\"}]");
        DemoHelper.getInstance().getUserProfileManager().asyncGetUserInfo("dave", cb());
        assertEquals("Dave", this.<EaseUser>result().getNick());
        assertTrue(requestBody().contains("imIds=dave"));

        reply("[]");
        ParseManager.getInstance().asyncGetUserInfo("nobody", cb());
        // An empty array is not passed on as an empty success; it comes back as error 404.
        assertEquals("404 服务器没有此用户", result());

        reply("{\"code\":3,\"msg\":\"参数错误\"}");
        ParseManager.getInstance().asyncGetUserInfo("dave", cb());
        assertEquals("3 参数错误", result());

        // no ids: no request, no callback
        ParseManager.getInstance().getContactInfos(Collections.<String>emptyList(), this.<List<EaseUser>>cb());
        // Neither the empty list nor the empty string sends a request; the count of 3 from the
        // earlier calls confirms this.
        ParseManager.getInstance().getContactInfos("", this.<List<EaseUser>>cb());
        ShadowLooper.idleMainLooper();
        assertNull(box[0]);
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void loggedInUsersProfileAndAvatarUpload() throws Exception {
        // Logs in as "me" so that asyncGetCurrentUserInfo has a current user to ask about; a login
        // error fails the test.
        EMClient.getInstance().login("me", "pw", new EMCallBack() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String error) {
                fail(error);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        reply("[{\"username\":\"me\",\"nick\":\"Me\"}]");
        ParseManager.getInstance().asyncGetCurrentUserInfo(cb());
        assertEquals("Me", this.<EaseUser>result().getNick());
        assertTrue(requestBody().contains("imIds=me"));
        // The fetched profile is also kept as the profile manager's current user.
        assertEquals("Me", DemoHelper.getInstance().getUserProfileManager().getCurrentUserInfo().getNick());

        File file = File.createTempFile("avatar", ".jpg");
        reply("\"http://img.example/me.jpg\"");
        // The upload is synchronous and returns the data string of a successful reply as the
        // avatar url.
        assertEquals("http://img.example/me.jpg", ParseManager.getInstance().uploadParseAvatar(file, "7"));
        String body = requestBody();
        // The multipart body must name the file me.jpg, whatever the temp file is called, and must
        // carry a userId field.
        assertTrue(body.contains("filename=\"me.jpg\"") && body.contains("name=\"userId\""));
        reply("{\"code\":0,\"msg\":\"失败\"}");
        // A reply with code 0 and an HTTP 500 both make the upload return null rather than throw.
        assertNull(ParseManager.getInstance().uploadParseAvatar(file, "7"));
        server.enqueue(new MockResponse().setResponseCode(500));
        assertNull(ParseManager.getInstance().uploadParseAvatar(file, "7"));
    }
}
