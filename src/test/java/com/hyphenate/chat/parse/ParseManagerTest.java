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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ParseManagerTest {
    private MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty("ecall.server", "http://127.0.0.1:" + server.getPort());
        // the state a logout leaves (singletons outlive a test)
        DemoHelper.getInstance().getUserProfileManager().reset();
        DemoHelper.getInstance().logout(true, null);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("ecall.server");
        server.shutdown();
    }

    private void reply(String data) {
        server.enqueue(new MockResponse().setBody("{\"code\":1,\"data\":" + data + "}"));
    }

    private String requestBody() throws InterruptedException {
        return server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8();
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("callback never came", done.call());
    }

    /** Waits for the callback; an error arrives as "code msg". */
    @SuppressWarnings("unchecked")
    private static <T> T call(final Object[] box) throws Exception {
        waitUntil(() -> box[0] != null);
        return (T) box[0];
    }

    private static <T> EMValueCallBack<T> into(final Object[] box) {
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

    private void login() {
        EMClient.getInstance().login("me", "pw", new EMCallBack() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String error) {
                throw new AssertionError(error);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    @Test
    public void contactInfosMergeIntoContactsCacheAndStoredContacts() throws Exception {
        // a contact added to the roster is stored and its profile fetched into it
        reply("[{\"username\":\"bob\",\"nick\":\"Bob\",\"phone\":\"13800000001\",\"id\":\"7\",\"imId\":\"bob\"}]");
        EMClient.getInstance().contactManager().addContact("bob", "");
        assertTrue(requestBody().contains("imIds=bob"));
        final EaseUser contact = DemoHelper.getInstance().getContactList().get("bob");
        waitUntil(() -> "Bob".equals(contact.getNick()));
        assertEquals("13800000001", contact.getPhone());
        assertEquals("13800000001", DemoDBManager.getInstance().getContactList().get("bob").getPhone());

        reply("[{\"username\":\"bob\",\"nick\":\"Bobby\"},{\"username\":\"carol\",\"nick\":\"Carol\"}]");
        Object[] box = new Object[1];
        ParseManager.getInstance().getContactInfos(Arrays.asList("bob", "carol"), into(box));
        List<EaseUser> users = call(box);
        assertTrue(requestBody().contains("imIds=bob%2Ccarol"));
        assertEquals(2, users.size());
        assertNotSame(contact, users.get(0));
        assertEquals("Bobby", contact.getNick());
        assertSame(contact, UserInfoCache.getInstance().getUser("bob"));
        assertEquals("Carol", UserInfoCache.getInstance().getUser("carol").getNick());
        Map<String, EaseUser> stored = DemoDBManager.getInstance().getContactList();
        assertEquals("Bobby", stored.get("bob").getNick());
        assertFalse(stored.containsKey("carol"));
        assertFalse(DemoHelper.getInstance().getContactList().containsKey("carol"));
    }

    @Test
    public void userInfoIsTheFirstEntryElseAnError() throws Exception {
        reply("[{\"username\":\"dave\",\"nick\":\"Dave\"}]");
        Object[] box = new Object[1];
        ParseManager.getInstance().asyncGetUserInfo("dave", into(box));
        assertEquals("Dave", ((EaseUser) call(box)).getNick());
        assertTrue(requestBody().contains("imIds=dave"));
        assertEquals("Dave", UserInfoCache.getInstance().getUser("dave").getNick());

        reply("[]");
        box[0] = null;
        DemoHelper.getInstance().getUserProfileManager().asyncGetUserInfo("nobody", into(box));
        assertEquals("404 服务器没有此用户", call(box));

        server.enqueue(new MockResponse().setBody("{\"code\":3,\"msg\":\"参数错误\"}"));
        box[0] = null;
        ParseManager.getInstance().asyncGetUserInfo("dave", into(box));
        assertEquals("3 参数错误", call(box));

        // no ids: no request, no callback
        box[0] = null;
        ParseManager.getInstance().getContactInfos(Collections.<String>emptyList(), into(box));
        ParseManager.getInstance().getContactInfos("", into(box));
        ShadowLooper.idleMainLooper();
        assertNull(box[0]);
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void currentUserInfoIsFetchedForTheLoggedInUser() throws Exception {
        login();
        reply("[{\"username\":\"me\",\"nick\":\"Me\"}]");
        Object[] box = new Object[1];
        ParseManager.getInstance().asyncGetCurrentUserInfo(into(box));
        assertEquals("Me", ((EaseUser) call(box)).getNick());
        assertTrue(requestBody().contains("imIds=me"));
        assertEquals("Me", DemoHelper.getInstance().getUserProfileManager().getCurrentUserInfo().getNick());
    }

    @Test
    public void uploadedAvatarUrlOrNull() throws Exception {
        login();
        File file = File.createTempFile("avatar", ".jpg");
        reply("\"http://img.example/me.jpg\"");
        assertEquals("http://img.example/me.jpg", ParseManager.getInstance().uploadParseAvatar(file, "7"));
        String body = requestBody();
        assertTrue(body.contains("filename=\"me.jpg\""));
        assertTrue(body.contains("name=\"userId\""));

        server.enqueue(new MockResponse().setBody("{\"code\":0,\"msg\":\"失败\"}"));
        assertNull(ParseManager.getInstance().uploadParseAvatar(file, "7"));
        server.enqueue(new MockResponse().setResponseCode(500));
        assertNull(ParseManager.getInstance().uploadParseAvatar(file, "7"));
    }
}
