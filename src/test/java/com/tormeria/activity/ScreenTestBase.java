/*
 * Base for the screen tests: it runs each test under Robolectric and starts a MockWebServer before
 * it. The app is pointed at that server through the ecall.server system property. The dispatcher
 * answers every request path with the body stored in replies, or 404 when none is stored. Helpers
 * wait for a request and then idle the main looper, click views and dialog OK buttons, read the
 * latest toast and pop started Intents.
 */
package com.tormeria.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.tormeria.data.cache.UserDataCache;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A MockWebServer answering each path with its body in replies; helpers driving screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    /**
     * A JSON fragment without braces: tests wrap it as {"code":1,...} for a login reply or {...}
     * for setUserInfo. User id 7 and IM id u7 are the values tests assert on.
     */
    static final String LOGIN = "\"user\":{\"id\":\"7\",\"phone\":\"13800000000\"},\"im\":{\"communicateId\":\"u7\",\"password\":\"p7\"}";
    final MockWebServer server = new MockWebServer();
    /**
     * Keyed by path without query string; a later put for the same path replaces the earlier body.
     */
    final Map<String, String> replies = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        // Stops a login from one test from leaking into the next.
        UserDataCache.getInstance().clearAll();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Splitting at "?" makes "/api/wallet?page=1" look up "/api/wallet".
                String body = replies.get(request.getPath().split("\\?")[0]);
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start();
        // Set after start because the port is only known then.
        System.setProperty("ecall.server", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Waits for the app's request to path, then lets the app handle the answers. */
    RecordedRequest answer(String path) throws Exception {
        RecordedRequest request;
        do {
            // Waits up to 5 s for each request; null fails with the path as message. Earlier
            // requests whose path doesn't start with path are consumed and dropped.
            request = server.takeRequest(5, TimeUnit.SECONDS);
            assertNotNull(path, request);
        } while (!request.getPath().startsWith(path));
        // First waits up to 2 s (200 × 10 ms) while the main looper stays idle, until the reply's
        // callback has been posted. Then 20 idle rounds, 10 ms apart, run it and anything it posts
        // in turn.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        for (int i = 0; i < 20; i++, Thread.sleep(10)) idle();
        return request;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void clickDialogOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Asserts the screen the app opened next (null: none), past the system's permission requests. */
    static Intent next(Class<?> screen) {
        Intent intent;
        do {
            // Started Intents without a component, such as the system's permission requests, are
            // skipped; a null ends the loop.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        // Compares class names, so next(null) asserts that no screen was started. Each call
        // consumes the Intents it reads.
        assertEquals(screen == null ? null : screen.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }
}
