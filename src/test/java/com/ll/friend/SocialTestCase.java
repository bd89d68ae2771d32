package com.ll.friend;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.ll.AppTestCase;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Base of the social tests: people made over HTTP on the server replacement, the device's location, the main screen's tabs. */
public abstract class SocialTestCase extends AppTestCase {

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
