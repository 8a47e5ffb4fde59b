/*
 * Runs the app once on the host and reports the screen it settles on. It starts the backend server
 * on the port from the http.proxyPort system property, then creates SplashActivity and drives the
 * main looper. It follows every activity that each screen starts until none is left. Finally it
 * draws the last screen's window into a bitmap, writes that to target/start-screen.png, and prints
 * the visible texts.
 */
package com.mivavel.gf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivavel.gf.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.BackendServer;

/**
 * The host's part of a start (README's start command): Robolectric creates the application and
 * opens the launcher activity from the manifest, the backend stand-in answers through the proxy
 * settings, the splash delay passes, and the screen reached is saved as a PNG with its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Integer.getInteger reads the system property, not an environment variable. The server
        // must be listening before setup(), because the splash screen may send requests as soon as
        // it is created.
        BackendServer server = BackendServer.start(Integer.getInteger("http.proxyPort"));
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Each pass moves the looper clock ahead 100 ms and also sleeps 20 ms of real time, so
        // background request threads can post their results. Over 100 passes that is 10 s of
        // looper time and about 2 s of wall time.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        Activity shown = current(activity);
        // The decor view must already be laid out with a nonzero size, because Bitmap.createBitmap
        // rejects a width or height of 0.
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        System.out.println("Screenshot: " + png);
        printTexts(root);
        server.stop();
    }

    /** Follows the activities that each one started, to the one the user now sees. */
    private static Activity current(Activity activity) {
        android.content.Intent next;
        // getNextStartedActivity removes the intent it returns. Each pass therefore moves one step
        // along the chain, and the loop ends at the first activity that started nothing.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            try {
                // The intent carries only a class name. It is resolved by reflection, and
                // asSubclass fails fast if the class is not an Activity.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
                // Each followed screen gets 50 passes, which is 5 s of looper time and about 1 s
                // of wall time, before its own started activities are checked.
                for (int i = 0; i < 50; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(20);
                }
            } catch (ReflectiveOperationException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return activity;
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so returning here also
        // skips the whole hidden subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // A field's hint is printed only when its text is empty. For example, an empty phone
            // field with a hint prints "hint: …" instead of an empty "text:" line.
            if (text != null && text.length() > 0) {
                System.out.println("  text: " + text);
            } else if (hint != null && hint.length() > 0) {
                System.out.println("  hint: " + hint);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
