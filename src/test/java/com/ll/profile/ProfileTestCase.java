/*
 * Shared helpers for the profile tests: reading users back from the server, navigating to the 我
 * tab and the own profile, searching view trees, and reaching dialogs and list rows. They also
 * provide fake device apps that answer camera and gallery requests with generated JPEG files. The
 * camera helpers act on the intent the screen under test started last, so the screen must have
 * started it first.
 */
package com.ll.profile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ll.AppTestCase;
import com.ll.R;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.setting.profile.UserDetailEditActivity;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts made through the server's endpoints; the device's camera and gallery; the screens' form rows. */
public abstract class ProfileTestCase extends AppTestCase {

    /**
     * Reads the user object from the server's /user/get reply, cast unchecked to a map.
     */
    @SuppressWarnings("unchecked")
    protected static Map<String, Object> serverUser(String id) throws Exception {
        return (Map<String, Object>) post("/user/get", "user_id", id).get("user");
    }

    protected static TabActivity woTab() {
        TabActivity tab = start(TabActivity.class, new Intent());
        clickText(tab.findViewById(R.id.tabBar), "我");
        return tab;
    }

    /** The own profile, opened from the "我" tab and loaded. */
    protected static UserDetailEditActivity ownProfile() throws Exception {
        TabActivity tab = woTab();
        click(tab, R.id.buttonWoDetail);
        UserDetailEditActivity edit = follow(tab, UserDetailEditActivity.class);
        // A non-empty mobile field is taken as the sign that the profile has arrived from the
        // server.
        waitFor(() -> field(edit, "手机号码").length() > 0);
        return edit;
    }

    /**
     * Collects views with the given id depth-first, the root before its children and the children
     * in index order. Returns an empty list when nothing matches.
     */
    protected static List<View> all(View root, int id) {
        List<View> found = new ArrayList<>();
        if (root.getId() == id) {
            found.add(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) root).getChildAt(i), id));
        }
        return found;
    }

    protected static void clickText(View root, String text) {
        View v = find(root, text);
        assertTrue("no view " + text, v != null);
        click(v);
    }

    /** The item of the row after the header; null while the list is shorter. */
    protected static Object item(ListView lv, int row) {
        int at = lv.getHeaderViewsCount() + row;
        return lv.getAdapter() == null || lv.getAdapter().getCount() <= at + lv.getFooterViewsCount() ? null : lv.getAdapter().getItem(at);
    }

    protected static void chooseInDialog(String item) {
        // Finds the text among the latest dialog's items by exact match, clicks that index, and
        // idles so the choice's effects run before returning.
        int at = Arrays.asList(shadowOf(dialog()).getItems()).indexOf(item);
        assertTrue("no item " + item, at >= 0);
        shadowOf(dialog()).clickOnItem(at);
        idle();
    }

    /** The device app (camera, gallery, recorder) the screen started last answers. */
    protected static Intent deviceAnswers(Activity a, int resultCode, Intent data) {
        // getNextStartedActivity consumes the request, so a later call sees the following started
        // screen.
        Intent request = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(request, resultCode, data);
        idle();
        return request;
    }

    /** The camera writes a w x h photo with the EXIF orientation where asked. */
    protected static Intent cameraAnswers(Activity a, int w, int h, int orientation) throws Exception {
        // Peeks so the request stays queued for deviceAnswers to consume after the photo is
        // written where EXTRA_OUTPUT points.
        Intent request = shadowOf(a).peekNextStartedActivity();
        photo(new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), w, h, orientation);
        return deviceAnswers(a, Activity.RESULT_OK, null);
    }

    /**
     * Registers a resolve entry for the intent so package-manager queries for it find a handler.
     */
    protected static void deviceApp(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = info.activityInfo.name = "com.android.device";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    protected static Intent galleryPhoto(int w, int h) throws Exception {
        return new Intent().setData(photo(File.createTempFile("gallery", ".jpg"), w, h, ExifInterface.ORIENTATION_NORMAL));
    }

    protected static Uri photo(File file, int w, int h, int orientation) throws Exception {
        // Writes an all-black RGB JPEG of the given size, then stores the EXIF orientation into
        // the same file.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Uri.fromFile(file);
    }

    protected static String size(String url) throws Exception {
        // Fetches the image and reports it as width x height, such as 640x480. The stream is
        // closed by try-with-resources.
        try (InputStream in = new URL(url).openStream()) {
            BufferedImage img = ImageIO.read(in);
            return img.getWidth() + "x" + img.getHeight();
        }
    }
}
