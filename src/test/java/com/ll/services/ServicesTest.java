/*
 * Checks three app services against Robolectric shadows and the test server: the upgrade prompt
 * and download, the share manager's intents and sticky events, and image loading from uploaded
 * media. The upgrade test walks the download through the download-complete broadcast. The app
 * keeps the download's id and file path in default shared preferences.
 */
package com.ll.services;

import com.ll.work.WorkTestCase;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.ll.Config;
import com.ll.R;
import com.ll.library.module.RoundCornerProcesser;
import com.ll.manager.ShareManager;
import com.ll.ui.LoginActivity;
import com.ll.ui.views.ImageGroup;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.soldavio.ui.UpgradeDownloadFinishReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Map;

import cn.sharesdk.sina.weibo.SinaWeibo;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** X3 upgrade download, X5 share manager, X9 image loading. */
public class ServicesTest extends WorkTestCase {

    @Test
    public void upgradeIsDownloadedAndCheckedBeforeInstalling() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Setting the installed version to 0.9 makes the server's 1.0 count as newer, which brings
        // up the upgrade dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device has an SD card
        start(LoginActivity.class, new Intent());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.0\r\n修复了一些问题", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirm click queue the download and save its id.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        long id = prefs.getLong(UpgradeDownloadFinishReceiver.DL_ID, -1);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE));
        DownloadManager.Request request = downloads.getRequest(id);
        // The queued request points at the APK URL and is titled with the app name plus 更新档.
        assertEquals("http://app.example/ll.apk", shadowOf(request).getUri().toString());
        assertEquals(app.getString(R.string.app_name) + "更新档", shadowOf(request).getTitle());

        // the device's download manager: another download ends, then this one, with a file that is no update of this app
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(id, prefs.getLong(UpgradeDownloadFinishReceiver.DL_ID, -1));
        File apk = new File(prefs.getString(UpgradeDownloadFinishReceiver.DL_FILEPATH, null));
        // An empty file at the stored path plus a successful status gives a finished download that
        // holds no valid update.
        apk.getParentFile().mkdirs();
        new FileOutputStream(apk).close();
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // No install screen is started for that file, and both the stored id and the queued
        // request are removed.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(prefs.contains(UpgradeDownloadFinishReceiver.DL_ID));
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void shareReportsThePlatformAndFailure() {
        // A bare activity is enough to start the share intents.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareManager share = ShareManager.get();
        share.SetInitPlatform(SinaWeibo.NAME);
        share.share(activity, "招聘", "快来看看", "http://mobile.jobs.example/position/?id=1");
        // The started intent wraps the send intent under EXTRA_INTENT. Its text is the title, a
        // space and the URL, without the content text.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("招聘 http://mobile.jobs.example/position/?id=1", send.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(Looper.getMainLooper()).idle();
        // The outcome arrives as a sticky ShareEvent on the default EventBus, read after idling.
        ShareManager.ShareEvent done = EventBus.getDefault().getStickyEvent(ShareManager.ShareEvent.class);
        assertEquals("success", done.status);
        assertEquals("ShareTypeSinaWeibo", done.parseShareType());

        share.SetInitPlatform("nowhere");
        // With activity checking on, starting the share intent fails and the manager reports
        // failed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes the text
        share.share(activity, "招聘", "快来看看", "http://mobile.jobs.example/position/?id=1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failed", EventBus.getDefault().getStickyEvent(ShareManager.ShareEvent.class).status);
        // Both shares left an event in the manager's pending list, so two are counted.
        assertEquals(2, share.getPendingEvents().size());
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "ll.jpg").exists()); // the shared image
    }

    @SuppressWarnings("unchecked")
    @Test
    public void imagesComeFromTheMediaStore() throws Exception {
        // The upload posts raw bytes as image/png, and the key in the reply names the stored media
        // under /media/.
        HttpURLConnection c = (HttpURLConnection) new URL(Config.SERVER_URL + "/media/upload").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "image/png");
        OutputStream out = c.getOutputStream();
        out.write(Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
        out.close();
        Map<String, Object> reply = App_mapper().readValue(c.getInputStream(), Map.class);
        String url = Config.SERVER_URL + "/media/" + reply.get("key");

        // A synchronous load must give a bitmap one pixel wide.
        assertEquals(1, ImageLoader.getInstance().loadImageSync(url).getWidth());

        final ImageGroup group = new ImageGroup(RuntimeEnvironment.getApplication());
        group.bindData(url, new RoundCornerProcesser(), R.drawable.ic_launcher);
        // ImageGroup switches between a current and a next view, so the loaded bitmap may land in
        // either.
        waitFor(() -> ((ImageView) group.getCurrentView()).getDrawable() instanceof BitmapDrawable
                || ((ImageView) group.getNextView()).getDrawable() instanceof BitmapDrawable);
    }

    /**
     * Returns the app's own Jackson ObjectMapper so the reply is parsed as the app parses JSON.
     */
    private static org.codehaus.jackson.map.ObjectMapper App_mapper() {
        return com.ll.App.getObjectMapper();
    }
}
