package com.ll.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import com.ll.AppTestCase;
import com.ll.R;
import com.ll.ui.LoginActivity;
import com.ll.ui.tab.TabActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The main tab screen as the host runs it: stopped while a screen covers it, started again after. */
@Config(shadows = ManagedDialogs.class)
abstract class AccountTestCase extends AppTestCase {
    ActivityController<TabActivity> tabHost;

    /** Screens of earlier tests stay subscribed to the default EventBus: each test gets a new one. */
    @Before
    public void newEventBus() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    TabActivity startTab() {
        tabHost = Robolectric.buildActivity(TabActivity.class, new Intent()).setup();
        return tabHost.get();
    }

    /** The tab screen goes to the back (its fragments unregister from the EventBus). */
    void coverTab() {
        tabHost.pause().stop();
    }

    static void clickTab(TabActivity tab, String label) {
        for (View v : tab.findViewById(R.id.tabBar).getTouchables()) {
            if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no tab " + label);
    }

    /** The login screen as the "我" tab opens it when nobody is logged in. */
    LoginActivity loginFromMeTab() {
        clickTab(tabHost.get(), "我");
        coverTab();
        return follow(tabHost.get(), LoginActivity.class);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void waitForDialog(final String message) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
            }
        });
    }

    static void waitForFinish(final Activity a) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        });
    }

    /** Answers the dialog on show with the given message. */
    static void answer(String message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The result the finished screen leaves, handed to the screen that started it. */
    static void deliver(Activity from, Activity to) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
