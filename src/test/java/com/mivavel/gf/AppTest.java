/*
 * Base class for the app tests. It owns one backend server shared by all tests and, before each
 * test, nulls the app's singletons so they are built again for the new Robolectric application. It
 * also gives subclasses small helpers: making a master and storing its login preferences,
 * launching activities, reading started intents and toasts, typing and clicking by view id, and a
 * waitFor loop. waitFor drives the main looper while background requests finish.
 */
package com.mivavel.gf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mivavel.gf.activity.MainActivity;
import com.mivavel.gf.activity.MessageActivity;
import com.mivavel.gf.cache.FileCache;
import com.mivavel.gf.constant.SkillConstant;
import com.mivavel.gf.db.BankDAO;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.utils.NotificationBuilder;
import com.mivavel.gf.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Runs the app as Robolectric hosts it, with HttpUtil reaching the backend stand-in through the
 * proxy settings that pom.xml gives the test JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Created on first use in setUpApp and then reused by later tests while the static field keeps
     * it.
     */
    protected static BackendServer server;

    @Before
    public void setUpApp() throws Exception {
        if (server == null) {
            server = BackendServer.start(Integer.getInteger("http.proxyPort"));
        }
        // Called with null before every test, so a failRequests setting made by an earlier test is
        // replaced.
        server.failRequests(null);
        // the app keeps these in statics, bound to the previous test's application and screens
        clearStatic(PreferenceUtil.class, "instance");
        clearStatic(HttpUtil.class, "instance");
        clearStatic(FileCache.class, "instance");
        clearStatic(BankDAO.class, "instance");
        clearStatic(NotificationBuilder.class, "builder");
        clearStatic(MainActivity.class, "instance");
        clearStatic(MessageActivity.class, "instance");
    }

    /**
     * Uses reflection and sets the named static field to null. A wrong name throws
     * NoSuchFieldException, and the test then fails in setup.
     */
    protected static void clearStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** A new master on the server (certified or not), with the preferences a login leaves. */
    protected static int master(boolean certified) {
        String phone;
        do {
            // Math.random() * 1e8 gives 0 to 99999999, padded to 8 digits. For example, 42 gives
            // "13700000042". The loop retries while the server already has that number.
            phone = String.format("137%08d", (int) (Math.random() * 1e8));
        } while (server.masterIdOf(phone) != 0);
        int id = server.addMaster(phone, "abc123");
        if (certified) {
            server.passIdentity(id);
            server.passSkill(id, SkillConstant.SKILL_TYPE_WATER);
        }
        PreferenceUtil prefs = PreferenceUtil.getInstance(GFApplication.instance);
        prefs.setMasterId(id);
        prefs.setPhone(phone);
        prefs.setPassword("abc123");
        // The verified flags are stored as well as set on the server, so screens that read only
        // the preferences agree with the server's record.
        prefs.setIdVerified(certified);
        prefs.setSkillVerified(certified);
        return id;
    }

    protected PreferenceUtil prefs() {
        // Fetched again on every call because setUpApp nulls the singleton. A reference kept
        // across tests would point at an earlier application.
        return PreferenceUtil.getInstance(GFApplication.instance);
    }

    /** Runs the main looper until the condition holds, letting the background requests answer. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is 15 s of wall time. The condition is tested after each idle, so a
        // condition that is already true returns after a single idle pass.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // Sleeping lets request threads outside the main looper post their results before
                // the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(GFApplication.instance, type));
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity that the given one started last, checked to be of the expected type. */
    protected static Intent nextStarted(Activity from, Class<?> expected) {
        // This consumes the intent, so the next call returns the one started after it. Classes are
        // compared by name.
        Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertNotNull("no activity started", next);
        org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    protected static String lastToast() {
        // Returns null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
