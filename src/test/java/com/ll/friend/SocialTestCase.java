package com.ll.friend;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.ll.App;
import com.ll.AppTestCase;
import com.ll.Config;
import com.ll.ui.enterprise.ClientType;
import com.soldavio.model.User;
import com.soldavio.storage.UserStorage;

import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Base of the social tests: people made over HTTP on the server replacement, the device's location, the main screen's tabs. */
public abstract class SocialTestCase extends AppTestCase {

    protected static Map<?, ?> form(String path, String... keyValues) throws Exception {
        return post(Map.class, path, keyValues);
    }

    /** Posts raw bytes (a media upload); returns the JSON reply. */
    protected static Map<?, ?> send(String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Config.SERVER_URL + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        c.getOutputStream().write(body);
        return App.getObjectMapper().readValue(c.getInputStream(), Map.class);
    }

    /** Registers a person (unique mobile); extra key/values go to /user/update (title, province_id, latitude ...). */
    protected static User create(String name, String... update) throws Exception {
        Map<?, ?> user = (Map<?, ?>) form("/user/register", "mobile", newMobile(), "fullname", name, "gender", "0", "birthday", "1990-05-01").get("user");
        if (update.length > 0) {
            String[] kv = Arrays.copyOf(update, update.length + 2);
            kv[update.length] = "user_id";
            kv[update.length + 1] = (String) user.get("_id");
            user = (Map<?, ?>) form("/user/update", kv).get("user");
        }
        return App.getObjectMapper().convertValue(user, User.class);
    }

    /** Stores the person as the logged-in personal user. */
    protected static User logIn(User user) {
        UserStorage.get().setClientType(ClientType.PERSONAL);
        UserStorage.get().saveUser(user);
        return user;
    }

    /** The device's location: the GPS provider on with that last fix, or every provider off. */
    protected static void locate(Double latitude, Double longitude) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(latitude != null);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, latitude != null);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        if (latitude != null) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        }
    }

    /** The shown row of the list holding that text, once there is one. */
    protected static View row(ListView list, String text) throws Exception {
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                found[0] = texts(list.getChildAt(i)).contains(text) ? list.getChildAt(i) : found[0];
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The list's items of that type (without headers and footers). */
    protected static <T> List<T> items(ListView list, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (type.isInstance(list.getAdapter().getItem(i))) {
                out.add(type.cast(list.getAdapter().getItem(i)));
            }
        }
        return out;
    }}
