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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ll.App;
import com.ll.AppTestCase;
import com.ll.Config;
import com.ll.R;
import com.ll.ui.enterprise.ClientType;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.setting.profile.UserDetailEditActivity;
import com.soldavio.model.User;
import com.soldavio.storage.UserStorage;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Prepares accounts through the server's endpoints and reaches the screens from the main tab screen. */
public abstract class ProfileTestCase extends AppTestCase {
    private static int seq;

    /**
     * Lets replies still on their way arrive within this test: delivered later, they would write
     * this test's user into the next test's storage.
     */
    @After
    public void drainReplies() throws Exception {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static String mobile() {
        return String.format("137%04d%04d", (int) (System.currentTimeMillis() % 10000), ++seq);
    }

    /** POSTs a form to the server, as the app does, and returns its JSON reply. */
    @SuppressWarnings("unchecked")
    protected static Map<String, Object> post(String path, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(Config.SERVER_URL + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = c.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        InputStream in = c.getInputStream();
        try {
            Map<String, Object> reply = new ObjectMapper().readValue(in, Map.class);
            assertEquals(reply.toString(), "success", reply.get("status"));
            return reply;
        } finally {
            in.close();
        }
    }

    /** Registers a personal user on the server. */
    @SuppressWarnings("unchecked")
    protected static User register(String fullname) throws Exception {
        Map<String, Object> u = (Map<String, Object>) post("/user/register", "mobile", mobile(), "fullname", fullname,
                "birthday", "1990-05-06", "gender", "0").get("user");
        return App.getObjectMapper().convertValue(u, User.class);
    }

    /** Registers a user and stores it as the app's personal login. */
    protected static User login(String fullname) throws Exception {
        User user = register(fullname);
        UserStorage.get().setClientType(ClientType.PERSONAL);
        UserStorage.get().saveUser(user);
        return user;
    }

    /** The server's copy of a user. */
    @SuppressWarnings("unchecked")
    protected static Map<String, Object> serverUser(String id) throws Exception {
        return (Map<String, Object>) post("/user/get", "user_id", id).get("user");
    }

    /** The main screen with the "我" tab on show. */
    protected static TabActivity woTab() {
        TabActivity tab = start(TabActivity.class, new Intent());
        clickText(tab.findViewById(R.id.tabBar), "我");
        return tab;
    }

    /** The own profile screen, opened from the "我" tab and loaded. */
    protected static UserDetailEditActivity ownProfile() throws Exception {
        TabActivity tab = woTab();
        click(tab, R.id.buttonWoDetail);
        final UserDetailEditActivity edit = follow(tab, UserDetailEditActivity.class);
        waitFor(() -> !String.valueOf(((TextView) row(edit, "手机号码").getChildAt(0)).getText()).isEmpty());
        return edit;
    }

    /** The widget frame of the form row with the given label. */
    protected static ViewGroup row(Activity a, String label) {
        View v = find(root(a), label);
        assertTrue("no row " + label, v != null);
        while (v.findViewById(android.R.id.widget_frame) == null) {
            v = (View) v.getParent();
        }
        return (ViewGroup) v.findViewById(android.R.id.widget_frame);
    }

    /** Every view with the id under root. */
    protected static List<View> all(View root, int id) {
        List<View> found = new ArrayList<>();
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }

    /** The page of a web screen calls back the app, as its links do. */
    protected static void pageCalls(Activity web, String url) {
        WebView view = (WebView) web.findViewById(R.id.webView);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles page answers with the titles of these ids (from assets/titles.json). */
    protected static void chooseTitles(Activity chooser, String... ids) throws Exception {
        StringBuilder json = new StringBuilder("[");
        for (String id : ids) {
            String parent = id.substring(0, 4);
            json.append(json.length() > 1 ? "," : "").append("{\"id\":\"").append(id).append("\",\"name\":\"")
                    .append(TITLES.get(id)).append("\",\"short_name\":\"").append(TITLES.get(id))
                    .append("\",\"parent_id\":\"").append(parent).append("\"}");
        }
        pageCalls(chooser, "app://api/titlesSelected?titles=" + URLEncoder.encode(json.append("]").toString(), "UTF-8"));
    }

    protected static final Map<String, String> TITLES = new java.util.HashMap<>();

    static {
        TITLES.put("100101", "服务员");
        TITLES.put("100102", "厨师");
        TITLES.put("100103", "收银员");
    }

    /** Clicks the view under root whose text is the given one. */
    protected static void clickText(View root, String text) {
        View v = find(root, text);
        assertTrue("no view " + text, v != null);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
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

    protected static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** Confirms the dialog on show after checking its message. */
    protected static void confirm(String message) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an item of the dialog on show. */
    protected static void chooseInDialog(String item) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(indexOf(dialog, item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int indexOf(AlertDialog dialog, String item) {
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(dialog.getListView().getAdapter().getItem(i)))) {
                return i;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Hands the result of a screen that finished to the screen that started it, as the host would. */
    protected static void returnResult(Activity caller, final Activity finished) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return finished.isFinishing();
            }
        });
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device has an app for the intent (camera, gallery). */
    protected static void deviceApp(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.device";
        info.activityInfo.name = "com.android.device.App";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** A w x h JPEG as a camera writes it, with the EXIF orientation tag. */
    protected static Uri photo(File file, int w, int h, int orientation) throws Exception {
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Uri.fromFile(file);
    }

    /** Stores a photo in the server's media store, as the app's uploads do, and gives its key. */
    @SuppressWarnings("unchecked")
    protected static String upload(File file) throws Exception {
        photo(file, 40, 20, ExifInterface.ORIENTATION_NORMAL);
        HttpURLConnection c = (HttpURLConnection) new URL(Config.SERVER_URL + "/media/upload").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "image/jpeg");
        OutputStream out = c.getOutputStream();
        out.write(java.nio.file.Files.readAllBytes(file.toPath()));
        out.close();
        InputStream in = c.getInputStream();
        try {
            return (String) new ObjectMapper().readValue(in, Map.class).get("key");
        } finally {
            in.close();
        }
    }

    /** "w x h" of the picture the server stores at the URL. */
    protected static String size(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            BufferedImage img = ImageIO.read(in);
            return img.getWidth() + "x" + img.getHeight();
        } finally {
            in.close();
        }
    }
}
