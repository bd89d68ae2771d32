/*
 * Shared base for the app's fragments, a smaller counterpart of BaseActivity. Each fragment owns
 * its own SpiceManager, which starts against the host activity in onStart and is asked to stop in
 * onStop. Subclasses pass their inflated root to setContentView, after which findView searches
 * inside it; ViewHolder offers a cached lookup for other roots such as list rows. Toasts are shown
 * on the host activity after the toast BaseActivity keeps in its static field is cancelled.
 */
package com.ll.ui.frameworks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.soldavio.network.NetworkService;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseFragment extends Fragment implements ActionBarAware {

    /**
     * Root set by setContentView; findView throws until it is set.
     */
    private View contentView;
    private SpiceManager spiceManager = new SpiceManager(NetworkService.class);

    public static void populateText(View v, String str, String defaultVal) {
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            tv.setText(str == null || str.length() == 0 ? defaultVal : str);

        }
    }

    public static boolean isEmptyString(CharSequence s) {
        return TextUtils.isEmpty(s);
    }

    @Override
    public void onStart() {
        super.onStart();
        spiceManager.start(getActivity());
    }

    @Override
    public void onStop() {
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
        super.onStop();
    }

    protected void debug(String s) {
        Log.d(BaseFragment.this.getClass().getSimpleName(), s);
    }

    public Context getContext() {
        return getActivity();
    }


    protected void setContentView(View view) {
        this.contentView = view;
    }

    /**
     * Not cached: each call searches the tree again from contentView.
     */
    protected <T extends View> T findView(int id) {
        if (contentView == null) {
            throw new IllegalStateException("call setContentView() first");
        } else {
            return (T) contentView.findViewById(id);
        }
    }

    protected SpiceManager getSpiceManager() {
        return spiceManager;
    }

    /**
     * Main-looper handler behind runOnUiThread; work is always queued, even when the caller is
     * already on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    protected void toast(final String string, final Object... a) {
        // Locks on BaseActivity.class while reading the shared static toast, so that toast can be
        // cancelled before this one appears.
        synchronized (BaseActivity.class) {
            Toast toast = BaseActivity.toast;
            if (toast != null) {
                toast.cancel();
            }
            String str = string;
            if (a != null && a.length != 0) {
                str = String.format(str, a);
            }
            // Shown only while the fragment is attached, because getActivity() would otherwise
            // give no context.
            if (isAdded()) {

                Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
                userlog("toast: %s", str);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Caches child lookups under one root view, such as a list row, so repeated lookups of the
     * same id skip the tree search; null results are stored too and searched again.
     */
    public static class ViewHolder {

        private final Map<Integer, View> viewCache = new HashMap<Integer, View>();
        private View rootView;

        ViewHolder(View rootView) {
            this.rootView = rootView;
        }

        @SuppressWarnings("unchecked")
        public <T extends View> T findView(int viewId) {
            T view = (T) viewCache.get(viewId);
            if (view == null) {
                view = (T) rootView.findViewById(viewId);
                viewCache.put(viewId, view);
            }
            return view;
        }

        @SuppressWarnings({"unchecked", "UnnecessaryLocalVariable"})
        public <T extends View> T findViewAs(Class<T> clazz, int viewId) {
            T t = (T) viewCache.get(viewId);
            if (t == null) {
                t = (T) rootView.findViewById(viewId);
                viewCache.put(viewId, t);
            }
            return t;
        }
    }

    public void runOnUiThread(Runnable runnable) {
        // Posts even from the UI thread, so the runnable runs after the current message finishes.
        handler.post(runnable);
    }


    public void userlog(String string, Object... a) {
        if (!TextUtils.isEmpty(string)) {
            // String.format is always applied here, so a message containing % needs matching
            // arguments.
            Log.i(getClass().getSimpleName(), String.format(string, a));
        }
    }
}
