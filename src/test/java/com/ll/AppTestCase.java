package com.ll;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ll.manager.BaseLocationManager;
import com.ll.ui.enterprise.ClientType;
import com.ll.ui.tab.TabActivity;
import com.soldavio.model.User;
import com.soldavio.network.NetworkService;
import com.soldavio.response.BusinessUserResponse;
import com.soldavio.storage.UserStorage;
import com.soldavio.ui.QueryActivity;
import com.soldavio.request.SimpleRequest;
import com.soldavio.network.VideoNetworkService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import androidx.test.platform.app.InstrumentationRegistry;
import de.greenrobot.event.EventBus;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the server replacement (stubs/server) on a loopback port, and does
 * the host's part that Robolectric leaves out: binding the RoboSpice services and idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static StubServer server;

    /** Singletons of the app that outlive one test inside Robolectric's sandbox. */
    private static final String[] SINGLETONS = {
            "com.soldavio.storage.UserStorage", "com.soldavio.storage.JSONPreference",
            "com.ll.manager.UserHistoryManager", "com.ll.manager.NewMessageIconManager",
            "com.ll.manager.BaseLocationManager", "com.ll.storage.City3Storage",
            "com.ll.push.PushManager", "com.ll.ui.tab.TabActivity"};

    @Before
    public void setUpHost() throws Exception {
        if (server == null) {
            server = new StubServer(0);
        }
        Config.SERVER_URL = "http://127.0.0.1:" + server.getPort();
        services.clear();
        // a late request thread of the previous test may have built it again on that test's device
        reset(BaseLocationManager.class);
        bind(NetworkService.class);
        bind(VideoNetworkService.class);
    }

    /**
     * Done after each test, so that the next test's App.onCreate starts from scratch: screens of this test
     * stay subscribed to the default EventBus, so the next test gets a new one.
     */
    @After
    public void tearDownHost() throws Exception {
        stopCountdowns();
        drainReplies();
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        for (String name : SINGLETONS) {
            reset(Class.forName(name));
        }
        UserStorage.setLastUpdateTime(0);
    }

    /** Replies still on their way would arrive in the next test and store this test's user there. */
    private static void drainReplies() throws Exception {
        waitFor(() -> true);
        for (int i = 0; i < 15; i++) {
            Thread.sleep(40);
            idle();
        }
    }

    private static final List<Service> services = new ArrayList<>();

    /** No request is waiting for or getting its reply in this test's request services. */
    private static boolean quiet() {
        for (Service s : services) {
            Object processor = ReflectionHelpers.getField(s, "requestProcessor");
            if (!((Map<?, ?>) ReflectionHelpers.getField(processor, "mapRequestToRequestListener")).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static final List<Activity> codeScreens = new ArrayList<>();

    /** The code countdowns tick on a timer thread into the main looper: none may outlive its test. */
    private static void stopCountdowns() {
        for (Activity a : codeScreens) {
            Object controller = ReflectionHelpers.getField(a, "phoneVerifyController");
            Timer timer = ReflectionHelpers.getField(controller, "timer");
            if (timer != null) {
                timer.cancel();
            }
        }
        codeScreens.clear();
    }

    private static void reset(Class<?> c) throws IllegalAccessException {
        for (Field f : c.getDeclaredFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) || f.getType().isPrimitive()) {
                continue;
            }
            f.setAccessible(true);
            if (Map.class.isAssignableFrom(f.getType()) && f.get(null) != null) {
                ((Map<?, ?>) f.get(null)).clear();
            } else if (!Modifier.isFinal(m)) {
                f.set(null, null);
            }
        }
    }

    private static void bind(Class<? extends Service> service) {
        Application app = RuntimeEnvironment.getApplication();
        Service s = Robolectric.buildService(service).create().get();
        services.add(s);
        Intent intent = new Intent(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service),
                s.onBind(intent));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Calls the server replacement through the app's own request layer, outside any screen (test set-up). */
    protected static <T> T post(Class<T> type, String path, String... keysAndValues) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        SimpleRequest<T> request = new SimpleRequest<>(path, params, type);
        request.setRestTemplate(NetworkService.createNewRestTemplate());
        return request.loadDataFromNetwork();
    }

    /** Posts a form to the server replacement as the other clients would; checks the reply's status. */
    @SuppressWarnings("unchecked")
    protected static Map<String, Object> post(String path, String... keysAndValues) throws Exception {
        Map<String, Object> reply = post(Map.class, path, keysAndValues);
        assertEquals(reply.toString(), "success", reply.get("status"));
        return reply;
    }

    /** The id of the object the reply holds under that key. */
    @SuppressWarnings("unchecked")
    protected static String id(Map<String, Object> reply, String key) {
        return (String) ((Map<String, Object>) reply.get(key)).get("_id");
    }

    /** Posts raw bytes (a media upload); returns the JSON reply. */
    @SuppressWarnings("unchecked")
    protected static Map<String, Object> send(String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Config.SERVER_URL + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = c.getInputStream()) {
            return App.getObjectMapper().readValue(in, Map.class);
        }
    }

    /** The key of a picture stored as the media upload stores it. */
    protected static String upload() throws Exception {
        return (String) send("/media/upload", "image/jpeg", new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3}).get("key");
    }

    /** Registers a person (unique mobile); extra key/values go to /user/update (title, province_id, latitude ...). */
    @SuppressWarnings("unchecked")
    protected static User create(String fullname, String... update) throws Exception {
        Map<String, Object> user = (Map<String, Object>) post("/user/register", "mobile", newMobile(), "fullname", fullname,
                "gender", "0", "birthday", "1990-05-01").get("user");
        if (update.length > 0) {
            String[] kv = Arrays.copyOf(update, update.length + 2);
            kv[update.length] = "user_id";
            kv[update.length + 1] = (String) user.get("_id");
            user = (Map<String, Object>) post("/user/update", kv).get("user");
        }
        return App.getObjectMapper().convertValue(user, User.class);
    }

    /** Stores the person as the logged-in personal user. */
    protected static User logIn(User user) {
        UserStorage.get().setClientType(ClientType.PERSONAL);
        UserStorage.get().saveUser(user);
        return user;
    }

    /** Stores the company account as an enterprise login does. */
    protected static BusinessUserResponse logIn(BusinessUserResponse account) {
        UserStorage.get().setClientType(ClientType.ENTERPRISE);
        UserStorage.get().saveBusinessUser(account.user);
        UserStorage.get().saveCompany(account.company);
        return account;
    }

    /** A new person, registered and logged in. */
    protected static User signInUser(String fullname) throws Exception {
        return logIn(create(fullname));
    }

    /** A mobile number no earlier test used (the server lives across tests). */
    protected static String newMobile() {
        return String.valueOf(13800000000L + (++mobiles) + System.nanoTime() % 1000 * 1000);
    }

    private static int mobiles;

    /**
     * Idles the main looper until the condition holds (requests run on RoboSpice's threads) once the replies have
     * settled: no request was pending across the last two passes, so a load landing later cannot undo what it saw.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        boolean settled = false;
        while (true) {
            boolean quiet = quiet();
            idle();
            if (settled && quiet && condition.call()) {
                return;
            }
            settled = quiet;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    protected static <T extends Activity> T start(Class<T> c, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(c, intent);
        return controller.setup().get();
    }

    /** The activity that the given one started last: checks its class. */
    protected static Intent started(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Starts the activity that the given one started last, as the host would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        return start(expected, started(from, expected));
    }

    protected static void waitForFinish(Activity a) throws Exception {
        waitFor(a::isFinishing);
    }

    /** Hands the result of a screen that finishes to the screen that started it, as the host would. */
    protected static void returnResult(Activity caller, Activity finished) throws Exception {
        waitForFinish(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** The main screen, its tab with that id selected. */
    protected static ActivityController<TabActivity> openTab(String tabId) {
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class, new Intent()).setup();
        click(controller.get().findViewById(R.id.tabBar).findViewWithTag(tabId));
        return controller;
    }

    /** The tab's fragment, or its page (child fragment) whose argument "type" is given. */
    protected static Fragment tab(TabActivity activity, String tabId, String type) {
        Fragment tab = activity.getSupportFragmentManager().findFragmentByTag(tabId);
        for (Fragment f : type == null ? new ArrayList<Fragment>() : tab.getChildFragmentManager().getFragments()) {
            if (f != null && (type.equals(f.getArguments() == null ? "" : f.getArguments().getString("type"))
                    || type.equals(f.getClass().getSimpleName()))) {
                return f;
            }
        }
        return tab;
    }

    protected static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    protected static void click(View v) {
        assertTrue(v != null);
        v.performClick();
        idle();
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Sends the question or feedback screen: empty first (its toast), then the text; the screen closes. */
    protected static void submitQuery(QueryActivity query, String content) throws Exception {
        click(query, R.id.imageButtonSubmit);
        waitForToast("请输入内容");
        type(query, R.id.editTextContent, content);
        click(query, R.id.imageButtonSubmit);
        waitForToast("提交成功");
        assertTrue(query.isFinishing());
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static View decor(Activity a) {
        return a.getWindow().getDecorView();
    }

    protected static View find(View v, Predicate<View> p) {
        View found = p.test(v) ? v : null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = find(((ViewGroup) v).getChildAt(i), p);
        }
        return found;
    }

    /** The shown text view with that text. */
    protected static View find(View v, String text) {
        return find(v, x -> x instanceof TextView && text.equals(((TextView) x).getText().toString()) && x.isShown());
    }

    /** The widget frame of the form row with that label (rows are built in code, without ids). */
    protected static ViewGroup row(Activity a, String label) {
        View v = find(decor(a), label);
        assertTrue("no row " + label, v != null);
        while (v.findViewById(android.R.id.widget_frame) == null) {
            v = (View) v.getParent();
        }
        return (ViewGroup) v.findViewById(android.R.id.widget_frame);
    }

    protected static TextView field(Activity a, String label) {
        return (TextView) row(a, label).getChildAt(0);
    }

    protected static ListView list(View root) {
        return ((PullToRefreshListView) root.findViewById(R.id.refreshListView)).getRefreshableView();
    }

    protected static void tapRow(ListView list, int row) {
        list.performItemClick(null, list.getHeaderViewsCount() + row, 0);
        idle();
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void waitForDialog(String message) throws Exception {
        waitFor(() -> dialog() != null && dialog().isShowing() && message.equals(String.valueOf(shadowOf(dialog()).getMessage())));
    }

    /** Answers the dialog on show, after checking its message unless null. */
    protected static void answer(String message, int which) {
        if (message != null) {
            assertEquals(message, String.valueOf(shadowOf(dialog()).getMessage()));
        }
        dialog().getButton(which).performClick();
        idle();
    }

    /** The SMS code the screen is waiting for: the one it keeps in its saved state. */
    protected static String smsCode(Activity a) {
        codeScreens.add(a);
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(a, state);
        return state.getString("previousVerifyCode");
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
        idle();
    }

    /** All texts shown under a view. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
