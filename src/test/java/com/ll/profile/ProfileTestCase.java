package com.ll.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ll.App;
import com.ll.AppTestCase;
import com.ll.R;
import com.ll.ui.enterprise.ClientType;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.setting.profile.UserDetailEditActivity;
import com.soldavio.model.User;
import com.soldavio.storage.UserStorage;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts made through the server's endpoints; the device's camera and gallery; the screens' form rows. */
public abstract class ProfileTestCase extends AppTestCase {

    /** Replies still on their way would arrive in the next test and store this test's user there. */
    @After
    public void drainReplies() throws Exception {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> call(String path, String... keysAndValues) throws Exception {
        Map<String, Object> reply = post(Map.class, path, keysAndValues);
        assertEquals(reply.toString(), "success", reply.get("status"));
        return reply;
    }

    protected static User register(String fullname) throws Exception {
        return App.getObjectMapper().convertValue(call("/user/register", "mobile", newMobile(), "fullname", fullname,
                "birthday", "1990-05-06", "gender", "0").get("user"), User.class);
    }

    /** A new user stored as the app's personal login. */
    protected static User login(String fullname) throws Exception {
        User user = register(fullname);
        UserStorage.get().setClientType(ClientType.PERSONAL);
        UserStorage.get().saveUser(user);
        return user;
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> serverUser(String id) throws Exception {
        return (Map<String, Object>) call("/user/get", "user_id", id).get("user");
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
        waitFor(() -> field(edit, "手机号码").length() > 0);
        return edit;
    }

    protected static TextView field(Activity a, String label) {
        return (TextView) row(a, label).getChildAt(0);
    }

    /** The widget frame of the form row with the label. */
    protected static ViewGroup row(Activity a, String label) {
        View v = find(root(a), label);
        assertTrue("no row " + label, v != null);
        while (v.findViewById(android.R.id.widget_frame) == null) {
            v = (View) v.getParent();
        }
        return (ViewGroup) v.findViewById(android.R.id.widget_frame);
    }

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

    /** The titles page (assets/titles.html) answers with the titles of these ids, as its links do. */
    protected static void chooseTitles(Activity chooser, String... ids) throws Exception {
        StringBuilder json = new StringBuilder();
        for (String id : ids) {
            String name = TITLES.get(id);
            json.append(json.length() > 0 ? "," : "").append(String.format(
                    "{\"id\":\"%s\",\"name\":\"%s\",\"short_name\":\"%s\",\"parent_id\":\"%s\"}", id, name, name, id.substring(0, 4)));
        }
        WebView page = (WebView) chooser.findViewById(R.id.webView);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "app://api/titlesSelected?titles=" + URLEncoder.encode("[" + json + "]", "UTF-8"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final Map<String, String> TITLES = new java.util.HashMap<>();

    static {
        TITLES.put("100101", "服务员");
        TITLES.put("100102", "厨师");
        TITLES.put("100201", "销售代表");
    }

    protected static void clickText(View root, String text) {
        View v = find(root, text);
        assertTrue("no view " + text, v != null);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view on show under v with the text. */
    protected static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    protected static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static ListView list(View root) {
        return ((PullToRefreshListView) root.findViewById(R.id.refreshListView)).getRefreshableView();
    }

    /** The item of the list's row (after its header), null while the list is shorter. */
    protected static Object item(ListView lv, int row) {
        int at = lv.getHeaderViewsCount() + row;
        return lv.getAdapter() == null || lv.getAdapter().getCount() <= at + lv.getFooterViewsCount() ? null : lv.getAdapter().getItem(at);
    }

    /** Taps an item of the list dialog on show. */
    protected static void chooseInDialog(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(dialog.getListView().getAdapter().getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Hands the result of a screen that finishes to the screen that started it, as the host would. */
    protected static void returnResult(Activity caller, Activity finished) throws Exception {
        waitFor(finished::isFinishing);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device app that the screen started last (camera, gallery, recorder) answers; gives its request. */
    protected static Intent deviceAnswers(Activity a, int resultCode, Intent data) {
        Intent request = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(request, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    /** The camera app writes a w x h photo turned by the EXIF tag where the request asks. */
    protected static Intent cameraAnswers(Activity a, int w, int h, int orientation) throws Exception {
        Intent request = shadowOf(a).peekNextStartedActivity();
        photo(new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), w, h, orientation);
        return deviceAnswers(a, Activity.RESULT_OK, null);
    }

    /** The device has an app for the intent (camera, gallery, recorder). */
    protected static void deviceApp(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.device";
        info.activityInfo.name = "com.android.device.App";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** A w x h photo picked from the gallery, as the gallery's answer. */
    protected static Intent galleryPhoto(int w, int h) throws Exception {
        File file = File.createTempFile("gallery", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        return new Intent().setData(photo(file, w, h, ExifInterface.ORIENTATION_NORMAL));
    }

    /** A w x h JPEG with the EXIF orientation tag. */
    protected static Uri photo(File file, int w, int h, int orientation) throws Exception {
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Uri.fromFile(file);
    }

    /** "w x h" of the picture served at the URL. */
    protected static String size(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            BufferedImage img = ImageIO.read(in);
            return img.getWidth() + "x" + img.getHeight();
        }
    }
}
