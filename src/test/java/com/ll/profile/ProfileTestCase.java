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
import java.util.Arrays;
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

    protected static User login(String fullname) throws Exception {
        User user = register(fullname);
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

    /** The titles page (assets/titles.html) answers with these titles (id, name, ...), as its links do. */
    protected static void chooseTitles(Activity chooser, String... idsAndNames) throws Exception {
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < idsAndNames.length; i += 2) {
            json.append(i > 0 ? "," : "").append(String.format("{\"id\":\"%1$s\",\"name\":\"%2$s\",\"short_name\":\"%2$s\",\"parent_id\":\"%3$s\"}",
                    idsAndNames[i], idsAndNames[i + 1], idsAndNames[i].substring(0, 4)));
        }
        WebView page = (WebView) chooser.findViewById(R.id.webView);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "app://api/titlesSelected?titles=" + URLEncoder.encode("[" + json + "]", "UTF-8"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void clickText(View root, String text) {
        View v = find(root, text);
        assertTrue("no view " + text, v != null);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View find(View v, String text) {
        View found = v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown() ? v : null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = find(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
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

    /** The item of the row after the header; null while the list is shorter. */
    protected static Object item(ListView lv, int row) {
        int at = lv.getHeaderViewsCount() + row;
        return lv.getAdapter() == null || lv.getAdapter().getCount() <= at + lv.getFooterViewsCount() ? null : lv.getAdapter().getItem(at);
    }

    protected static void chooseInDialog(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int at = Arrays.asList(shadowOf(dialog).getItems()).indexOf(item);
        assertTrue("no item " + item, at >= 0);
        shadowOf(dialog).clickOnItem(at);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the result of a screen that finishes to the screen that started it, as the host would. */
    protected static void returnResult(Activity caller, Activity finished) throws Exception {
        waitFor(finished::isFinishing);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device app (camera, gallery, recorder) the screen started last answers. */
    protected static Intent deviceAnswers(Activity a, int resultCode, Intent data) {
        Intent request = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(request, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    /** The camera writes a w x h photo with the EXIF orientation where asked. */
    protected static Intent cameraAnswers(Activity a, int w, int h, int orientation) throws Exception {
        Intent request = shadowOf(a).peekNextStartedActivity();
        photo(new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), w, h, orientation);
        return deviceAnswers(a, Activity.RESULT_OK, null);
    }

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
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Uri.fromFile(file);
    }

    protected static String size(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            BufferedImage img = ImageIO.read(in);
            return img.getWidth() + "x" + img.getHeight();
        }
    }
}
