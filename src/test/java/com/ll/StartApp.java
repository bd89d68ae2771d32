package com.ll;

import android.app.Activity;
import android.content.Intent;

import com.ll.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from its launcher under Robolectric, against the server replacement running on this machine
 * (-Dserver=http://127.0.0.1:8080), follows the screens it opens and prints what the user sees on the last one.
 * Not part of the test suite: see README.
 */
public class StartApp extends AppTestCase {
    @Before
    public void pointAtRunningServer() {
        Config.SERVER_URL = System.getProperty("server", "http://127.0.0.1:8080");
    }

    @Test
    public void run() {
        Activity screen = start(MainActivity.class, new Intent());
        while (true) {
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                break;
            }
            try {
                screen = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \u2014 " + screen.getTitle());
        System.out.println(texts(screen.getWindow().getDecorView()));
    }
}
