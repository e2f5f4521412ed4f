/*
 * Walks through the app from its launcher screen and saves a picture of each screen. Before the
 * test, a Python stub server is started on a free port and its address is published in the
 * "ecall.server" system property. The test starts each activity from the intent the previous
 * screen fired and lets the looper run. It taps the guide's start button and fills and submits the
 * log-in form, then takes the next started activity. The static server process is shared by the
 * start and stop hooks, and settle() is what lets network replies and timers land between steps.
 */
package com.tormeria;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs stubs/server, boots the app as Android does (application and launcher
 * activity from the manifest), follows the screens the app opens, past the guide and logging in with
 * the server's demo account, and saves each screen to target/screens/NN-Name.png.
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port. The socket is closed again so the Python server
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "" + port).inheritIO().start();
        // Polls up to 100 times with 100 ms pauses, about 10 s, until a connection succeeds. If
        // none does, the setup carries on regardless.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        // Tests point the app at a server through this property. CallBackActivityTest overrides it
        // with an unreachable port.
        System.setProperty("ecall.server", "http://127.0.0.1:" + port);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        // Stops when no activity was started or after nine screens (n runs 1 to 9), so a loop
        // between screens cannot run forever.
        for (int n = 1; intent != null && n < 10; n++) {
            // The activity class is loaded by name from the intent's component, so the screen
            // order is whatever the app itself starts.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            System.out.println("screen " + n + ": " + screen.getName());
            // The view list is taken before settling, so views the screen adds while settling are
            // not searched for buttons.
            List<View> views = views(activity.getWindow().getDecorView(), new ArrayList<View>());
            settle();
            // Names such as "01-SplashActivity.png" sort in the order the screens appeared,
            // because %02d pads the index.
            save(activity.getWindow().getDecorView(), new File(dir, String.format("%02d-%s.png", n, screen.getSimpleName())));
            for (View view : views) {
                if (view.getId() == R.id.guide_start) {
                    System.out.println("tap 立即体验");
                    view.performClick();
                }
                if (view instanceof Button && "登录".equals(((Button) view).getText().toString())) {
                    List<EditText> fields = new ArrayList<>();
                    for (View v : views) if (v instanceof EditText) fields.add((EditText) v);
                    // Takes the first two text fields in tree order as phone and password. A
                    // screen with fewer than two fields would throw IndexOutOfBoundsException
                    // here.
                    fields.get(0).setText("13800000000");
                    fields.get(1).setText("123456");
                    System.out.println("log in as 13800000000");
                    view.performClick();
                    settle();
                }
            }
            do { // skips the system's permission requests
                intent = shadowOf(app).getNextStartedActivity();
            } while (intent != null && intent.getComponent() == null);
        }
        System.out.println("screens saved in " + dir.getAbsolutePath());
    }

    /** Lets the server answer and the app's timers run (about 1.5 s real, 4.5 s app time). */
    private static void settle() throws InterruptedException {
        // The real sleeps give the server thread time to answer, while idleFor moves the main
        // looper's clock so posted delays come due.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
    }

    /**
     * Pre-order depth-first walk: each parent is added before its children, and every view is
     * visited once.
     */
    private static List<View> views(View view, List<View> all) {
        all.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), all);
        }
        return all;
    }

    private static void save(View view, File file) throws Exception {
        // The bitmap takes the decor view's laid-out size. A zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
