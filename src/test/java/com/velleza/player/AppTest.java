package com.velleza.player;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.velleza.standin.StandInServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as its host does, against the stand-in server, and reads and drives its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StandInServer server;
    protected MainActivity activity;
    private final List<MainActivity> started = new ArrayList<>();

    @Before
    public void pointAppAtStandIn() throws Exception {
        // A fresh server per test: its data starts as the data file says, with no newer app version
        // offered (the update tests offer one).
        if (server != null) server.stop();
        server = StandInServer.start(0);
        server.pointAppHere();
        server.data().getJSONObject("update").put("versionCode", 1);
    }

    /** Ends the started activities' background work, so that none of it posts into the next test. */
    @After
    public void endBackgroundWork() throws Exception {
        for (MainActivity app : started) {
            for (java.util.concurrent.ExecutorService pool : new java.util.concurrent.ExecutorService[] {app.executor, app.imageExecutor}) {
                pool.shutdownNow();
                pool.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
            }
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Saves a login, as a finished login does, so that the next start signs in silently. */
    protected static void saveLogin(String user, String pass) {
        context().getSharedPreferences("login", 0).edit().putString("user", user).putString("pass", pass).commit();
    }

    protected MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        started.add(activity);
        idle();
        return activity;
    }

    /** Starts with the demo user's saved login and waits for the profile screen. */
    protected MainActivity startAtProfiles() {
        saveLogin("demo", "demo123");
        start();
        waitFor("Quem está assistindo?");
        return activity;
    }

    /** Picks the first profile and waits for the home screen. */
    protected MainActivity startAtHome() {
        startAtProfiles();
        click("Principal");
        waitFor("TV AO VIVO");
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's tasks due within the given time (delayed posts included). */
    protected static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    protected View root() {
        return activity.getWindow().getDecorView();
    }

    /** The first TextView (Button, EditText) on screen whose text or hint contains part, or null. */
    protected View find(String part) {
        return find(root(), part);
    }

    protected static View find(View view, String part) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (String.valueOf(text.getText()).contains(part)
                    || (text.getHint() != null && String.valueOf(text.getHint()).contains(part))) return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), part);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Idles the main looper, letting background work (HTTP to the stand-in) finish, until part shows. */
    protected View waitFor(String part) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            View found = find(part);
            if (found != null) return found;
            sleep(20);
        }
        fail("\"" + part + "\" never showed; screen: " + texts());
        return null;
    }

    /** Idles until part is gone from the screen. */
    protected void waitGone(String part) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (find(part) == null) return;
            sleep(20);
        }
        fail("\"" + part + "\" stayed; screen: " + texts());
    }

    /** Idles a little while for background work whose result is not a text on screen. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            sleep(20);
        }
        idle();
    }

    /** Idles until the app's executor has no task left and the results it posted have run. */
    protected void waitBackground() {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) activity.executor;
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (pool.getCompletedTaskCount() == pool.getTaskCount()) {
                idle();
                if (pool.getCompletedTaskCount() == pool.getTaskCount()) return;
            }
            sleep(20);
        }
        fail("background work never finished");
    }

    /** Idles until the given server has received a request containing part. */
    protected static void waitRequest(StandInServer s, String part) {
        long end = System.currentTimeMillis() + 15000;
        while (s.requests().stream().noneMatch(r -> r.contains(part))) {
            if (System.currentTimeMillis() > end) fail("no request with " + part + ": " + s.requests());
            settle(20);
        }
    }

    protected void click(String part) {
        View view = waitFor(part);
        // A tap on a label reaches the nearest clickable view around it, as a touch does.
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        assertTrue("not clickable: " + part, view.performClick());
        idle();
    }

    protected void longClick(String part) {
        View view = waitFor(part);
        assertTrue("no long click: " + part, view.performLongClick());
        idle();
    }

    protected void type(String hintOrText, String value) {
        EditText field = (EditText) waitFor(hintOrText);
        field.setText(value);
    }

    /** A key press as the remote sends it, 100 ms after the previous one. */
    protected void key(int keyCode) {
        advance(100);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Every visible text on screen, in view order. */
    protected List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(root(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
