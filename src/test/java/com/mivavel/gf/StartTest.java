/*
 * Drives SplashActivity under Robolectric against the server and prefs inherited from AppTest, and
 * checks where the splash goes next. A fresh install goes to LoginActivity, a stored master goes
 * to MainActivity once the certification check answers, and a back press during the delay opens
 * nothing. Each test runs the main looper three seconds forward, past the splash delay, before it
 * asks which activity was started next. Two tests hold the server's monitor, so its answers arrive
 * only after the splash is left or after both requests are out.
 */
package com.mivavel.gf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.TextUtils;

import com.mivavel.gf.activity.LoginActivity;
import com.mivavel.gf.activity.MainActivity;
import com.mivavel.gf.activity.SplashActivity;
import com.mivavel.gf.constant.SkillConstant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The splash, on a new install and for a master whose login is stored. */
public class StartTest extends AppTest {
    @Test
    public void newInstallGoesFromSplashToLogin() {
        SplashActivity splash = launch(SplashActivity.class);
        waitFor(() -> !TextUtils.isEmpty(prefs().getClientId()));
        waitFor(() -> prefs().getInit());
        assertTrue(GFApplication.service != null);
        // Without this clock advance the delayed navigation has not run yet, and nextStarted would
        // find no started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        nextStarted(splash, LoginActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backDuringTheSplashDelayOpensNothing() {
        // setup() drives the activity to resumed, so the back press lands inside the delay; the
        // final assert requires that leaving and destroying the splash cancels the pending start.
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        c.get().onBackPressed();
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void backWhileTheStoredLoginIsCheckedOpensNothing() {
        int id = master(false);
        server.passIdentity(id);
        server.passSkill(id, SkillConstant.SKILL_TYPE_WATER);
        ActivityController<SplashActivity> c;
        // the server answers the certification check only after the splash is left
        synchronized (server) {
            c = Robolectric.buildActivity(SplashActivity.class).setup();
            c.get().onBackPressed();
            c.pause().stop().destroy();
        }
        // This waits until the certification answer has been handled, so the assert covers a late
        // answer as well as the delay.
        waitFor(() -> prefs().canGetOrder());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void storedLoginIsCheckedForCertificationThenGoesToMain() {
        // (int) (Math.random() * 89999999) lies in 0..89999998; for example 0.5 gives "139" +
        // 54999999 = 13954999999, an 11-digit phone that differs from run to run.
        String phone = "139" + (10000000 + (int) (Math.random() * 89999999));
        int id = server.addMaster(phone, "abc123");
        server.passIdentity(id);
        server.passSkill(id, SkillConstant.SKILL_TYPE_WATER);
        // The login is in prefs before launch, so the splash sees a stored master and checks
        // certification instead of going to login.
        prefs().setMasterId(id);
        prefs().setPhone(phone);
        prefs().setPassword("abc123");
        SplashActivity splash = launch(SplashActivity.class);
        waitFor(() -> prefs().canGetOrder());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        nextStarted(splash, MainActivity.class);
    }

    @Test
    public void certificationCheckAndServerInitEachReachTheirOwnCallback() {
        int id = master(false);
        server.passIdentity(id);
        server.passSkill(id, SkillConstant.SKILL_TYPE_WATER);
        SplashActivity splash;
        // the server answers neither until both the check and the client id's init are sent
        synchronized (server) {
            splash = launch(SplashActivity.class);
            // This runs the posted main-thread work while the server is still held; the client id
            // is already in prefs, so it does not wait on any server answer.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(TextUtils.isEmpty(prefs().getClientId()));
        }
        // Both flags must be set, which shows that each answer reached the callback that records
        // it.
        waitFor(() -> prefs().getInit() && prefs().canGetOrder());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        nextStarted(splash, MainActivity.class);
    }
}
