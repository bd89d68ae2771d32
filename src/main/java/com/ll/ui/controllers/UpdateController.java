/*
 * Checks a server for a newer app version and drives an update prompt. fetchVersion reloads the
 * installed version name and the stored declined version. Only when App.RELEASE is set does it
 * post them through the callback's SpiceManager, keep the response in the static newestVersion,
 * and ask the callback to show a prompt if the response flags a newer update. createDialog builds
 * that prompt from newestVersion. Its buttons either start a download and clear the declined
 * version, or record the offered version as declined in private preferences that persist across
 * runs.
 */
package com.ll.ui.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.ll.App;
import com.octo.android.robospice.SpiceManager;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.VersionResponse;
import com.soldavio.ui.UpgradeDownloadFinishReceiver;

import java.util.HashMap;
import java.util.Map;

public class UpdateController {
    /**
     * Static, so the last response is shared by every instance; it stays null until a request
     * succeeds.
     */
    public static VersionResponse newestVersion;
    /**
     * currentVersion is the installed versionName; cancelVersion is the last declined version from
     * preferences, or an empty string when none is stored.
     */
    public static String currentVersion, cancelVersion;
    private Activity activity;
    private final Callback callback;

    public UpdateController(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * If the package lookup fails, the stack trace is printed and both statics keep their previous
     * values.
     */
    public static void initVersion(Context context) {
        try {
            currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            cancelVersion = getCancelVersion(context);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void tryShowVersionDialog() {
        boolean show = true;
        if (newestVersion != null) {
            // No prompt when the server sets update to false, or when isNewerThan says the offered
            // version is not newer than currentVersion.
            if (!newestVersion.update || !newestVersion.isNewerThan(currentVersion)) {
                show = false;
            }
            if (show)
                showUpdateDialog();
        }
    }

    public void fetchVersion() {
        // Runs first so the request carries up-to-date installed and declined versions.
        initVersion(activity.getApplicationContext());
        // Outside release builds nothing is sent and newestVersion keeps its earlier value.
        if (App.RELEASE) {
            Map<String, String> paramPost = new HashMap<String, String>();
            paramPost.put("platform", "android");
            paramPost.put("version", currentVersion);
            paramPost.put("cancel_version", cancelVersion);
            paramPost.put("platform", "android");
            getSpiceManager().execute(new SimpleRequest<VersionResponse>("/sys/updates", paramPost, VersionResponse.class),
                    new BaseListener<VersionResponse>() {
                        @Override
                        protected void onSuccess(VersionResponse versionResponse) {
                            // Stored before prompting so createDialog and its button handlers read
                            // this response.
                            newestVersion = versionResponse;
                            tryShowVersionDialog();
                        }

                        // Empty override: toast calls on this listener do nothing.
                        @Override
                        public void toast(String msg, Object... args) {

                        }
                    });
        }
    }

    private SpiceManager getSpiceManager() {
        return callback.getSpiceManager();
    }


    private void showUpdateDialog() {
        callback.showUpdateDialog();
    }

    private String getPackageName() {
        return activity.getPackageName();
    }

    private PackageManager getPackageManager() {
        return activity.getPackageManager();
    }

    public AlertDialog createDialog() {
        // Precondition: newestVersion must be non-null, as force, version and updates are read
        // directly; a forced update makes the dialog non-cancelable and omits the negative button.
        boolean force = newestVersion.force;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage("发现新版本 " + newestVersion.version + "\r\n" + newestVersion.updates)
                .setCancelable(!force)
                .setPositiveButton("去下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (newestVersion != null) {
                            performDownloadUpdate(newestVersion.url);
                            cancelVersion = null;
                            // Storing null removes the key, so the next getCancelVersion returns
                            // an empty string.
                            setCancelVersion(activity.getApplicationContext(), cancelVersion);
                        }
                    }
                });
        if (!force) { // 强制更新不允许取消
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (newestVersion != null) {
                        // The declined version is sent as cancel_version by later fetchVersion
                        // calls.
                        cancelVersion = newestVersion.version;
                        setCancelVersion(activity.getApplicationContext(), cancelVersion);
                    }
                }
            });
        } else {
            // Replaces the message set above, so a forced prompt shows only this text with the
            // version.
            builder.setMessage("旧版App已暂停维护，请更新到最新版！(" + newestVersion.version + ")");
        }
        return builder.create();
    }

    private void performDownloadUpdate(String url) {
        new UpgradeDownloadFinishReceiver().performDownloadUpdate(activity, url);
    }

    /**
     * The host supplies the SpiceManager that runs the request and decides how the prompt is
     * shown.
     */
    public interface Callback {
        public void showUpdateDialog();

        public SpiceManager getSpiceManager();
    }

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences("sys_version", Context.MODE_PRIVATE);
    }

    public static String getCancelVersion(Context context) {
        return getPref(context).getString("cancelVersion", "");
    }

    public static void setCancelVersion(Context context, String cancelVersion) {
        // commit writes synchronously; from the button handlers this runs on the UI thread.
        getPref(context).edit().putString("cancelVersion", cancelVersion).commit();
    }

    public static Long getCancelTime(Context context) {
        // Returns 0 when no time has been stored.
        return getPref(context).getLong("cancelTime", 0);
    }

    public static void setCancelTime(Context context, long cancelTime) {
        getPref(context).edit().putLong("cancelTime", cancelTime).commit();
    }
}
