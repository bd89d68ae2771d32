package com.ll.friend;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.ll.App;
import com.ll.Config;
import com.ll.ui.enterprise.ClientType;
import com.soldavio.model.User;
import com.soldavio.storage.UserStorage;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: people made over HTTP on the server replacement, the device's location, the stored user. */
public class People {
    private static int counter;

    /** Posts a form to the server; returns the JSON reply. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> post(String path, String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        return App.getObjectMapper().readValue(send(path, "application/x-www-form-urlencoded", form.toString().getBytes("UTF-8")), Map.class);
    }

    public static String send(String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Config.SERVER_URL + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        OutputStream out = c.getOutputStream();
        out.write(body);
        out.close();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            bytes.write(b);
        }
        return bytes.toString("UTF-8");
    }

    /** Registers a person (unique mobile); extra key/values go to /user/update (title, province_id, latitude ...). */
    public static User create(String name, String... update) throws Exception {
        String mobile = String.format("139%08d", (System.currentTimeMillis() / 1000 + ++counter * 7919) % 100000000);
        Map<String, Object> reply = post("/user/register", "mobile", mobile, "fullname", name, "gender", "0", "birthday", "1990-05-01");
        User user = App.getObjectMapper().convertValue(reply.get("user"), User.class);
        if (update.length > 0) {
            String[] kv = new String[update.length + 2];
            kv[0] = "user_id";
            kv[1] = user._id;
            System.arraycopy(update, 0, kv, 2, update.length);
            user = App.getObjectMapper().convertValue(post("/user/update", kv).get("user"), User.class);
        }
        return user;
    }

    /** Stores the person as the logged-in personal user. */
    public static User logIn(User user) {
        UserStorage.get().setClientType(ClientType.PERSONAL);
        UserStorage.get().saveUser(user);
        return user;
    }

    /** The device's location: the GPS provider on with that last fix, or every provider off. */
    public static void locate(Double latitude, Double longitude) {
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
}
