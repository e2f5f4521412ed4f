package com.tormeria.activity;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormeria.R;
import com.tormeria.activity.view.textview.MyTextView;
import com.tormeria.data.bean.AppConfigInfo;
import com.tormeria.data.bean.CallLogInfo;
import com.tormeria.data.cache.AppCache;
import com.tormeria.util.CallLogHelper;
import com.tormeria.util.PrefersUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dial tab as MainActivity hosts it: keypad, LED line, index grid, T9 search, call history. */
public class CallFragmentTest extends ScreenTestBase {
    MainActivity main;

    /** Answers every query with rows, cut to the asked columns. */
    public static class Rows extends ContentProvider {
        /**
         * Static and shared across tests and authorities, so each test assigns it before
         * registering the provider.
         */
        static Object[][] rows;

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(p);
            // Arrays.copyOf pads with nulls or truncates to the asked columns. For example,
            // {"Anna"} under a two-column projection becomes {"Anna", null}. Values must be in the
            // order the app asks for columns.
            for (Object[] row : rows) cursor.addRow(Arrays.copyOf(row, p.length));
            return cursor;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The controller is returned so a test can pause and resume the same activity later.
     */
    ActivityController<MainActivity> open() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        main = c.get();
        return c;
    }

    void dial(String keys) {
        GridView pad = main.findViewById(R.id.gv_dia);
        for (char c : keys.toCharArray()) {
            // Maps keys to keypad grid positions: '1'..'9' go to 0..8, '*' to 9, '0' to 10 and '#'
            // to 11. For example, "150" clicks positions 0, 4 and 10.
            int p = c == '*' ? 9 : c == '0' ? 10 : c == '#' ? 11 : c - '1';
            pad.performItemClick(null, p, p);
        }
    }

    String typed() {
        // editText is static on CallFragment and is read directly.
        return CallFragment.editText.getText().toString();
    }

    @Test
    public void keypadAppendsDeletesClearsAndOpensSettingsOrAddContact() {
        open();
        click(main, R.id.bt_call);
        assertEquals("请输入拨打的电话号码", toast());
        dial("150");
        assertEquals("150", typed());
        View bottom = main.findViewById(R.id.linear_bottom), led = main.findViewById(R.id.ledTextView);
        // While a number is typed, the bottom bar shows and the LED line is hidden. Clearing the
        // number reverses both.
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals(View.GONE, led.getVisibility());
        click(main, R.id.bt_delete);
        assertEquals("15", typed());
        // A long click on delete clears the whole number.
        main.findViewById(R.id.bt_delete).performLongClick();
        assertEquals("", typed());
        assertEquals(View.GONE, bottom.getVisibility());
        assertEquals(View.VISIBLE, led.getVisibility());

        // "*" alone opens call settings. "#" alone opens the system's insert-contact screen and
        // clears the input.
        dial("*");
        next(CallSettingActivity.class);
        dial("#");
        assertEquals(Intent.ACTION_INSERT, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertEquals("", typed());
    }

    /**
     * Draws onto a shadow canvas and reads the x of the first text drawn, which is the LED text's
     * current scroll position.
     */
    float ledX(MyTextView led) {
        Canvas canvas = new Canvas();
        led.draw(canvas);
        return shadowOf(canvas).getDrawnTextEvent(0).x;
    }

    @Test
    public void ledLineScrollsConfigTextAndIndexGridOpensWebPage() {
        AppConfigInfo config = new AppConfigInfo();
        config.ad_config.led = "欢迎使用";
        AppCache.getInstance().setAppConfigInfo(config, "");
        PrefersUtil.getSingle().setValue("indexs", "[{\"name\":\"商城\",\"ecall_url\":\"http://shop.example/\"}]");
        open();
        MyTextView led = main.findViewById(R.id.ledTextView);
        assertEquals("欢迎使用", led.getText().toString());
        float x = ledX(led);
        // After 300 ms of looper time the text is drawn further left, so it is scrolling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(ledX(led) < x);

        ((GridView) main.findViewById(R.id.ad_view)).performItemClick(null, 0, 0);
        // Tapping the first grid item opens a web view with the "indexs" entry's name as title and
        // its ecall_url as url.
        Intent web = next(WebViewActivity.class);
        assertEquals("商城", web.getStringExtra("title"));
        assertEquals("http://shop.example/", web.getStringExtra("url"));
    }

    /** Waits for the T9 filter and returns the only name it shows. */
    String onlyResult(ListView results) throws Exception {
        // Polls up to 300 times at 10 ms, running the looper, until exactly one result shows, then
        // asserts that count.
        for (int i = 0; i < 300 && results.getCount() != 1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, results.getCount());
        return row(results, 0, R.id.TvName);
    }

    static String row(ListView list, int position, int id) {
        // Builds the row through the adapter with no view to reuse, then reads the text view with
        // the given id.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void t9FindsContactsByKeypadLettersOrNumberAndTapCalls() throws Exception {
        Rows.rows = new Object[][]{{"Anna", "138 0000 1111"}, {"Bob", "13922223333"}};
        Robolectric.setupContentProvider(Rows.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Marks the app as not on its first run, so the splash screen takes the normal start.
        RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", 0).edit().putBoolean("isFirstIn", false).commit();
        Robolectric.setupActivity(SplashActivity.class); // a later start reads the contacts
        open();
        ListView results = main.findViewById(R.id.lv_call_contacts);
        // "262" spells B-O-B on the keypad letters (B=2, O=6). Anna's letters give 2662, so only
        // Bob matches. "0000" matches only Anna's number, which contains 0000.
        dial("262");
        assertEquals("Bob", onlyResult(results));
        main.findViewById(R.id.bt_delete).performLongClick();
        dial("0000");
        assertEquals("Anna", onlyResult(results));
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        // The number handed to the call screen keeps its spaces.
        assertEquals("138 0000 1111", next(CallBackActivity.class).getStringExtra(CallBackActivity.KEY_PHONENUMBER));
        assertEquals("", typed());
    }

    @Test
    public void callHistoryShownOnceCallLogGrantedAndTapOpensDetail() {
        // The second row has a null name, so the list shows its number, 10086, as the name.
        Rows.rows = new Object[][]{{"Anna", "13800001111", 1700000000000L, 65L, 2}, {null, "10086", 1600000000000L, 0L, 3}};
        Robolectric.setupContentProvider(Rows.class, CallLog.AUTHORITY);
        CallLogHelper.getInstance().loadCallLogs();
        ActivityController<MainActivity> c = open();
        ListView history = main.findViewById(R.id.history_list);
        // Without call-log permission the history list gets no adapter.
        assertNull(history.getAdapter());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        // Pausing and resuming after the grant reloads the log.
        c.pause().resume();
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("Anna", row(history, 0, R.id.tv_name));
        assertEquals("10086", row(history, 1, R.id.tv_name));
        // A third row is added and a second resume reloads, so the count follows the provider.
        Rows.rows = Arrays.copyOf(Rows.rows, 3);
        Rows.rows[2] = new Object[]{null, "10010", 1500000000000L, 0L, 1};
        c.pause().resume();
        assertEquals(3, history.getAdapter().getCount());
        // Tapping position 1 opens the detail screen with that entry's CallLogInfo under "info".
        history.performItemClick(null, 1, 1);
        CallLogInfo info = (CallLogInfo) next(HistoryDetailActivity.class).getSerializableExtra("info");
        assertEquals("10086", info.number);
    }
}
