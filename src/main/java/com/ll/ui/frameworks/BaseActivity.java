/*
 * Shared base for the app's activities. It starts a RoboSpice SpiceManager bound to the activity
 * in onStart and asks it to stop in onStop. It reports resume and pause to StatService. During
 * onCreate it replaces the support action bar's standard title with the com_title_bar layout
 * wrapped in a TitleController. Static helpers fill TextViews with fallbacks and show one shared
 * Toast, while instance helpers cache view lookups, send users without a valid login to the login
 * screen, log under the class name, and show or dismiss managed dialogs.
 */
package com.ll.ui.frameworks;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.ll.App;
import com.ll.R;
import com.ll.ui.LoginActivity;
import com.ll.ui.controllers.SpiceManagerProvider;
import com.octo.android.robospice.SpiceManager;
import com.soldavio.network.NetworkService;
import com.soldavio.request.BaseListener;
import com.soldavio.storage.UserStorage;
import com.soldavio.widget.TitleController;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity extends ActionBarActivity implements ActionBarAware, SpiceManagerProvider {
    /**
     * One Toast shared by every caller of toast(), and also read by BaseFragment; each toast()
     * call replaces it, so a new message cancels the one still on screen.
     */
    public static Toast toast;
    /**
     * Compile-time switch: when false, debug() and userlog() still format their message but write
     * nothing.
     */
    private static final boolean DEBUG_LOG_ENABLED = true;
    /**
     * Lookup cache for findView, keyed by view id; no entry is ever removed, so it only holds
     * while the same content view stays in place.
     */
    private final Map<Integer, View> viewCache = new HashMap<>();
    private TitleController titleController;
    private SpiceManager spiceManager = new SpiceManager(NetworkService.class);
    private boolean isDestroyed = false;

    public static void populateText(TextView tv, String value, String defaultValue) {
        if (tv != null) {
            // A null or empty value falls back to defaultValue, e.g. (tv, "", "-") shows "-".
            tv.setText(value == null || value.length() == 0 ? defaultValue : value);
        }
    }

    public static void populateText(TextView tv, CharSequence value) {
        if (tv != null) {
            tv.setText((value == null || value.length() == 0) ? "" : value);
        }
    }

    public static String getNonEmptyString(String val, String empty) {
        // The literal text "null" is handled like a null reference, so both produce "".
        if ("null".equals(val)) {
            val = null;
        }
        // A value equal to the placeholder is also blanked: getNonEmptyString("N/A", "N/A")
        // returns "", while "abc" passes through unchanged.
        return val == null || val.equals(empty) ? "" : val;
    }

    public static String getNonEmptyString(String val) {
        return getNonEmptyString(val, "");
    }

    protected static String retrieveText(TextView textView) {
        CharSequence t = textView.getText();
        return t == null ? null : t.toString();
    }

    public static boolean isEmptyString(CharSequence s) {
        return TextUtils.isEmpty(s);
    }

    public static void populateTextFormat(TextView tv, String str, String defaultVal, Object... objs) {
        // Formatting runs only when arguments are given; with none, defaultVal is shown, so (tv,
        // "%d items", "none") shows "none". tv must be non-null here, unlike populateText.
        tv.setText(objs == null || objs.length == 0 ? defaultVal : String.format(str, objs));
    }

    public static void toast(final String string, final Object... a) {
        // Posted to the UI thread through App, so callers on any thread may use it; the
        // application context keeps the toast independent of any one activity.
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The previous toast is cancelled first, so rapid calls replace messages instead
                // of queuing them.
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                String str = string;
                // Without arguments the string is shown as it is, so a bare % in it does no harm.
                if (a != null && a.length != 0) {
                    str = String.format(str, a);
                }
                // create a toast
                BaseActivity.toast = Toast.makeText(App.getInstance(), str, Toast.LENGTH_SHORT);
                BaseActivity.toast.show();
                Log.d(App.getInstance().getPackageName(), "toast: " + str);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds the request service to this activity while it is visible; paired with shouldStop
        // in onStop, which only runs on a manager that was started.
        spiceManager.start(this);
    }

    @Override
    protected void onStop() {
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
        super.onStop();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return super.getMenuInflater();
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        boolean res = false;
        // A NullPointerException from the framework's panel creation is swallowed and reported as
        // false, so no menu panel is shown.
        try {
            res = super.onCreatePanelMenu(featureId, menu);
        } catch (NullPointerException e) {
        }
        return res;
    }

    @Override
    public SpiceManager getSpiceManager() {
        return spiceManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar is set up before a subclass's own onCreate body continues, so
        // getTitleController works from there on.
        prepareTitleController();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause are reported in pairs for usage statistics.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        StatService.onPause(this);
        super.onPause();
    }

    protected void prepareTitleController() {
        // Without an action bar, titleController stays null and getTitleController hands out a
        // placeholder.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);

            // The inflated com_title_bar becomes the whole bar, because the standard title, logo,
            // home and up items were switched off above.
            actionBar.setCustomView(R.layout.com_title_bar);
            titleController = new TitleController(this, actionBar.getCustomView());
        }
    }

    protected boolean ensureLogin() {
        // When the login is invalid, LoginActivity starts with this activity's intent and this
        // screen finishes; callers should stop their setup when false comes back.
        if (!UserStorage.get().isLoginValid()) {
            debug("未登录, 进入登录页面");
            LoginActivity.actionLogin(this, getIntent());
            finish();
            return false;
        } else {
            debug("已登录");
            return true;
        }
    }

    protected Context getContext() {
        return this;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int viewId) {
        // Unchecked cast: the caller's target type must match the real view class, or a
        // ClassCastException follows at the assignment.
        T view = (T) viewCache.get(viewId);
        // A null result is stored too, so a missing id is searched again on every call.
        if (view == null) {
            view = (T) this.findViewById(viewId);
            viewCache.put(viewId, view);
        }
        return view;
    }

    protected void populateText(int id, String str, String defaultVal) {
        // These id-based helpers call findViewById directly and do not use the findView cache.
        populateText((TextView) findViewById(id), str, defaultVal);
    }

    protected void populateText(int id, String str) {
        populateText((TextView) findViewById(id), str);
    }

    protected String retrieveText(int id) {
        return retrieveText((TextView) findViewById(id));
    }

    protected void debug(String string, Object... a) {
        if (!TextUtils.isEmpty(string)) {
            // Formats only when arguments are present, so plain messages containing % are logged
            // unchanged; empty messages are dropped.
            if (a != null && a.length != 0) {
                string = String.format(string, a);
            }
            if (DEBUG_LOG_ENABLED) {
                Log.d(this.getClass().getSimpleName(), string);
            }
        }
    }

    public void userlog(String string, Object... a) {
        if (!TextUtils.isEmpty(string)) {
            if (a != null && a.length != 0) {
                string = String.format(string, a);
            }
            if (DEBUG_LOG_ENABLED) {
                Log.i(this.getClass().getSimpleName(), string);
            }
        }
    }

    public void back(View view) {
        onBackPressed();
    }

    @Override
    public TitleController getTitleController() {
        // When prepareTitleController found no action bar, every call returns a new
        // TitleController built on null, so callers never receive null.
        if (titleController == null) {
            debug("returning dummy titleController");
            return new TitleController(null);
        } else {
            return titleController;
        }
    }

    protected void showDialogSafely(int id, Bundle args) {
        try {
            // Showing is skipped once onDestroy has run; any exception from showDialog is printed
            // and swallowed.
            if (!isActivityDestroyed()) {
                showDialog(id, args);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    protected void showDialogSafely(int id) {
        try {
            showDialog(id);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    protected void dismissDialogQuietly(int id) {
        try {
            // Failures, such as dismissing an id that was never shown, are printed and ignored, so
            // callers may call this whether or not the dialog is up.
            dismissDialog(id);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected BaseActivity getActivity() {
        return this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set after super.onDestroy; showDialogSafely(int, Bundle) reads it through
        // isActivityDestroyed.
        isDestroyed = true;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        switch (id) {
            // Id 0 is the shared progress dialog: showDialogSafely(0) shows it and
            // dismissDialogQuietly(0) hides it; other ids go to the framework default.
            case 0:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("请稍候");
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }


    /**
     * Empty handler for request progress events; subclasses override it to react.
     */
    public void onEvent(BaseListener.RequestProgressEvent event) {
    }

    public boolean isActivityDestroyed() {
        return isDestroyed;
    }


    public void hideSystemKeyBoard() {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);

        // The focused view supplies the window token; with nothing focused, the keyboard is left
        // alone.
        View view = getCurrentFocus();

        if (view != null) {

            IBinder token = view.getWindowToken();

            imm.hideSoftInputFromWindow(token,

                    InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }
}
