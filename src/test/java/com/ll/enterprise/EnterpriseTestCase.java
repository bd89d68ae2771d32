package com.ll.enterprise;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ll.AppTestCase;
import com.ll.R;
import com.ll.ui.controllers.PhoneVerifyController;
import com.ll.ui.media.MediaPickActivity;
import com.ll.ui.tab.TabActivity;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps a user takes on the enterprise screens, and the device's answers (picked photos). */
abstract class EnterpriseTestCase extends AppTestCase {

    /** The main screen of a signed-in company account, on the given tab. */
    static TabActivity tabs(String tabId) {
        TabActivity tab = start(TabActivity.class, new Intent());
        if (!TabActivity.TAB_POSITIONS.equals(tabId)) {
            tab.findViewById(R.id.tabBar).findViewWithTag(tabId).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return tab;
    }

    static View tabView(TabActivity tab, String tabId) {
        Fragment f = tab.getSupportFragmentManager().findFragmentByTag(tabId);
        return f.getView();
    }

    static void click(View v) {
        assertTrue(v != null);
        v.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The widget frame of the form row with that label. */
    static ViewGroup row(Activity a, String label) {
        View v = find(a.getWindow().getDecorView(), label);
        assertTrue("no row " + label, v != null);
        while (v.findViewById(android.R.id.widget_frame) == null) {
            v = (View) v.getParent();
        }
        return (ViewGroup) v.findViewById(android.R.id.widget_frame);
    }

    static void fill(Activity a, String label, String text) {
        ((TextView) row(a, label).getChildAt(0)).setText(text);
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks province, city and area in the area picker's three dialogs. */
    static void pickArea(int province, int city, int area) {
        chooseItem(province);
        chooseItem(city);
        chooseItem(area);
    }

    static void chooseItem(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Presses a button of the dialog on show, checking its message. */
    static void answer(String message, int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
        dialog.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void answer(String message) {
        answer(message, DialogInterface.BUTTON_POSITIVE);
    }

    static String latestDialogTitle() {
        return String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    /** The code the SMS brings (the controller keeps the one the server sent). */
    static String smsCode(Activity a) throws Exception {
        Field f = a.getClass().getDeclaredField("phoneVerifyController");
        f.setAccessible(true);
        return ((PhoneVerifyController) f.get(a)).getPreviousVerifyCode();
    }

    /** The child screen's result goes back to the screen that started it. */
    static void returnResult(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The photo picker (M1) started by the screen answers with a photo uploaded to the server. */
    static void pickPhoto(Activity a) throws Exception {
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaPickActivity.class.getName(), pick.getComponent().getClassName());
        String key = (String) Backend.json(Backend.upload(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2})).get("key");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("key", key).putExtra("media_type", "image"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static ListView list(View root) {
        return ((PullToRefreshListView) root.findViewById(R.id.refreshListView)).getRefreshableView();
    }

    /** Texts of the rows of a list (header views excluded). */
    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            sb.append(shown(list.getAdapter().getView(i, null, list))).append("|\n");
        }
        return sb.toString();
    }
    /** Texts of the visible views under a view. */
    static String shown(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(shown(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    static Callable<Boolean> rowsShow(final ListView list, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return rows(list).contains(text);
            }
        };
    }

    static Callable<Boolean> rowsGone(final ListView list, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return !rows(list).contains(text);
            }
        };
    }

    static Callable<Boolean> firstRowShows(final ListView list, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return rows(list).split("\\|\n")[0].contains(text);
            }
        };
    }

    static void waitForDialog(final String message) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
            }
        });
    }

    static void answerDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Picks an item in the filter dialog the talents tab shows. */
    static void filter(android.support.v4.app.FragmentActivity a, int item) {
        android.support.v4.app.DialogFragment f = (android.support.v4.app.DialogFragment)
                a.getSupportFragmentManager().findFragmentByTag("FilterDialogFragment");
        ListView lv = (ListView) f.getDialog().findViewById(R.id.filterList);
        lv.performItemClick(lv.getAdapter().getView(item, null, lv), item, item);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static Callable<Boolean> isFinishing(final Activity a) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        };
    }

    static Callable<Boolean> shows(final Activity a, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return texts(a.getWindow().getDecorView()).contains(text);
            }
        };
    }

    /** Taps a button of a list row. */
    static void press(ListView list, int row, int buttonId) {
        click(list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list).findViewById(buttonId));
    }

    static void tapRow(ListView list, int row) {
        list.performItemClick(null, list.getHeaderViewsCount() + row, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The web page navigates to a native callback URL, as its script does. */
    static void pageCalls(Activity a, String url) {
        WebView web = (WebView) findWebView(a.getWindow().getDecorView());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static View findWebView(View v) {
        if (v instanceof WebView) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findWebView(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The title chooser (P8) page answers with one title. */
    static void chooseTitle(Activity chooser, String id, String name, String parentId) throws Exception {
        String json = "[{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"short_name\":\"" + name
                + "\",\"parent_id\":\"" + parentId + "\"}]";
        pageCalls(chooser, "http://api/titlesSelected?titles=" + java.net.URLEncoder.encode(json, "UTF-8"));
    }
}
