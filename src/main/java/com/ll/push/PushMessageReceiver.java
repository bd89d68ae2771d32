/*
 * Handles incoming push broadcasts and manages the notifications they raise. onReceive parses the
 * JSON payload from the intent extras, logs each key, and posts a PushMessage on the EventBus for
 * in-app listeners. It then shows a notification that opens TabActivity, titled with the app name
 * and using the payload's alert field as text, or the app name when that field is absent.
 * Package-level helpers build a second kind of notification that opens the apply list above
 * TabActivity. Every notification id shown is kept in a static set so dismissNotifications can
 * cancel them all later.
 */
package com.ll.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.avos.avoscloud.LogUtil;
import com.ll.R;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.work.WorkPositionApplyListActivity;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends BroadcastReceiver {
    private static final String TAG = "PushMessageReceiver";

    /**
     * Ids of every notification shown by showNotification; nothing in this class removes them, so
     * dismissNotifications also cancels ids that are already gone.
     */
    private static HashSet<Integer> ids = new HashSet<>();

    public static class PushMessage {
        public final JSONObject json;

        public PushMessage(JSONObject json) {
            this.json = json;
        }

        /**
         * Returns null when there is no JSON, when it has no type key, or when reading the key
         * throws.
         */
        public String getType() {
            try {
                if (json != null && json.has("type")) {
                    return json.getString("type");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        LogUtil.log.d(TAG, "Get Broadcat");
        try {
            // Stays null if the data extra fails to parse; the PushMessage is then posted with a
            // null json, and the notification falls back to the app name.
            JSONObject json = null;
            String action = intent.getAction();
            String channel = intent.getExtras().getString("com.avos.avoscloud.Channel");
            try {
                json = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));
                Log.d(TAG, "got action " + action + " on channel " + channel + " with:");
                Iterator itr = json.keys();
                while (itr.hasNext()) {
                    String key = (String) itr.next();
                    Log.d(TAG, "..." + key + " => " + json.getString(key));

                }
            } catch (JSONException e) {
                Log.d(TAG, "JSONException: " + e.getMessage());
            }

            /** 留心事件 */
            EventBus.getDefault().post(new PushMessage(json));

            String title = context.getString(R.string.app_name);
            String message = context.getString(R.string.app_name);
            // getString can throw JSONException here; the outer catch then logs it and no
            // notification is shown.
            if (json != null && json.has("alert")) message = json.getString("alert");

            startDefaultActivity(context, title, message);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private void startDefaultActivity(Context context, String title, String message) {
        PendingIntent resultPendingIntent = getPendingIntentTabActivity(context);
        NotificationCompat.Builder mBuilder = PushMessageReceiver.getDefaultNotificationBuilder(context, title, message);
        mBuilder.setContentIntent(resultPendingIntent);
        showNotification(context, mBuilder);
    }

    static void startMyMeetingActivity(Context context, String title, String message) {
        PendingIntent resultPendingIntent = getPendingIntent4PositionApplyList(context);
        NotificationCompat.Builder mBuilder = PushMessageReceiver.getDefaultNotificationBuilder(context, title, message);
        mBuilder.setContentIntent(resultPendingIntent);
        showNotification(context, mBuilder);
    }

    static PendingIntent getPendingIntent4PositionApplyList(Context context) {
        final Intent i = new Intent(context, WorkPositionApplyListActivity.class);
        // A unique action makes each Intent compare unequal, so PendingIntents with request code 0
        // are not merged, and FLAG_UPDATE_CURRENT does not overwrite an earlier notification's
        // target.
        i.setAction(Long.toString(System.currentTimeMillis()));

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // TabActivity is placed below the apply list, so pressing Back from the list returns to
        // the tabs instead of leaving the app.
        stackBuilder.addNextIntent(new Intent(context, TabActivity.class));
        stackBuilder.addNextIntent(i);

        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getPendingIntentTabActivity(Context context) {
        final Intent i = new Intent(context, TabActivity.class);
        // Same request code and Intent on every call, so all default notifications share one
        // PendingIntent that FLAG_UPDATE_CURRENT refreshes.
        return PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void showNotification(Context context, NotificationCompat.Builder mBuilder) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Milliseconds are truncated to int, so two notifications posted in the same millisecond
        // get the same id, and the second replaces the first.
        int id = (int) System.currentTimeMillis();
        ids.add(id);
        mNotificationManager.notify(id, mBuilder.build());
    }

    public static void dismissNotifications(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int id : ids) {
            mNotificationManager.cancel(id);
        }
    }

    static NotificationCompat.Builder getDefaultNotificationBuilder(Context context, String title, String message) {
        // DEFAULT_ALL turns on the default sound, vibration and lights, and auto-cancel removes
        // the notification when it is tapped.
        return new NotificationCompat.Builder(context)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentText(message).setSmallIcon(R.drawable.ic_launcher);
    }
}
