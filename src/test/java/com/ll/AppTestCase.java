package com.ll;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ll.manager.BaseLocationManager;
import com.soldavio.network.NetworkService;
import com.soldavio.storage.UserStorage;
import com.soldavio.request.SimpleRequest;
import com.soldavio.network.VideoNetworkService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import stubserver.StubServer;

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
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        for (String name : SINGLETONS) {
            reset(Class.forName(name));
        }
        UserStorage.setLastUpdateTime(0);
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

    /** A mobile number no earlier test used (the server lives across tests). */
    protected static String newMobile() {
        return String.valueOf(13800000000L + (++mobiles) + System.nanoTime() % 1000 * 1000);
    }

    private static int mobiles;

    /** Idles the main looper until the condition holds (requests run on RoboSpice's threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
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

    /** Starts the activity that the given one started last, as the host would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        assertTrue("started " + next.getComponent(), next.getComponent().getClassName().equals(expected.getName()));
        return start(expected, next);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue(v != null);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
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
