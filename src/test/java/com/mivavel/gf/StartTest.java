package com.mivavel.gf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.TextUtils;

import com.mivavel.gf.activity.LoginActivity;
import com.mivavel.gf.activity.SplashActivity;

import org.junit.Test;

import java.time.Duration;

/** J1: a new install opens the splash, gets a push client id, and reaches the login screen. */
public class StartTest extends AppTest {
    @Test
    public void newInstallGoesFromSplashToLogin() {
        SplashActivity splash = launch(SplashActivity.class);
        waitFor(() -> !TextUtils.isEmpty(prefs().getClientId()));
        waitFor(() -> prefs().getInit());
        assertTrue(GFApplication.service != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        nextStarted(splash, LoginActivity.class);
        assertTrue(splash.isFinishing());
    }
}
