/*
 * Shares two fields, the newest fix and the located city. startLocating either uses a last known
 * fix or registers the network and GPS providers on the main looper. onNewFix hands each fix to a
 * single worker for reverse geocoding, and setLocatedCity stores the result and posts an event
 * when it differs. A 30-second timeout removes the listener and fails an attempt still pending.
 * Readers never wait: they combine these fields with the city picked in UserStorage and fall back
 * to Beijing.
 */
package com.ll.manager;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.ll.App;
import com.ll.model.Location;
import com.ll.model.LocationStatus;
import com.ll.storage.City3Storage;
import com.ll.ui.tab.work.CityLocatedEvent;
import com.soldavio.storage.UserStorage;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Where the device is, from Android's LocationManager (network and GPS providers), and in which
 * city, from the Geocoder. Locating starts with the first use and stops at the first fix or
 * after a timeout; every change of the located city is posted sticky as a CityLocatedEvent.
 */
public class BaseLocationManager {

    private static final String TAG = BaseLocationManager.class.getSimpleName();

    /**
     * Used when the device has no fix: Beijing.
     */
    public static final double DEFAULT_LATITUDE = 39.9042;
    public static final double DEFAULT_LONGITUDE = 116.4074;
    public static final String DEFAULT_CITY = "北京";

    /**
     * Minimum time and distance passed to requestLocationUpdates; the listener stops updates at
     * the first fix, so normally only that first callback is used.
     */
    private static final long LOCATING_TIMEOUT_MS = 30 * 1000L;
    private static final long MIN_UPDATE_TIME_MS = 60 * 1000L;
    private static final float MIN_UPDATE_DISTANCE_M = 500f;

    private static BaseLocationManager instance;

    private final Context context;
    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs Geocoder lookups off the main thread, one at a time and in the order
     * the fixes arrived.
     */
    private final ExecutorService geocodeExecutor = Executors.newSingleThreadExecutor();

    /**
     * The newest fix seen, null until there is one.
     */
    private volatile android.location.Location lastFix;
    /**
     * The located city: status LOCATING, LOCATING_SUCCESS or LOCATING_FAILED.
     */
    private volatile Location locatedCity;
    /**
     * True while the listener is registered; requestUpdates and stopUpdates set and clear it on
     * the main thread, and it keeps the listener from being registered twice.
     */
    private boolean updating;

    /**
     * The first call builds the instance from the Application and starts locating at once, so
     * early readers may still see LOCATING.
     */
    public static synchronized BaseLocationManager getInstance() {
        if (instance == null) {
            instance = new BaseLocationManager(App.getInstance());
            instance.startLocating();
        }
        return instance;
    }

    private BaseLocationManager(Context context) {
        this.context = context;
        this.locationManager = context == null ? null
                : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Starts as LOCATING with no city, so locatedCity is never null; startLocating's first
        // setLocatedCity(LOCATING) then matches it and posts no event.
        this.locatedCity = newLocation(null, LocationStatus.LOCATING);
    }

    /**
     * False when neither the network nor the GPS provider is enabled.
     */
    public boolean isLocationOn() {
        if (locationManager == null) {
            return false;
        }
        try {
            return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The newest known position (latitude, longitude), null when there is none. Does not wait.
     */
    public Pair<Double, Double> getCurrentLocation() {
        // Picks the later of the cached fix and the providers' last known ones, and caches it, so
        // later calls still have it even if the providers return none.
        android.location.Location fix = newer(lastFix, findLastKnownLocation());
        if (fix == null) {
            return null;
        }
        lastFix = fix;
        return new Pair<Double, Double>(fix.getLatitude(), fix.getLongitude());
    }

    /**
     * Never null: the newest known position, or the default (Beijing) without one. Fast enough
     * for the main thread.
     */
    public Pair<Double, Double> getCurrentLocationSync() {
        Pair<Double, Double> location = getCurrentLocation();
        if (location == null) {
            location = new Pair<Double, Double>(DEFAULT_LATITUDE, DEFAULT_LONGITUDE);
        }
        return location;
    }

    /**
     * The city the user works with: the one picked in the city list, else the located one, else
     * "北京". Never null, city never null.
     */
    public Location getCurrentCitySync() {
        Location picked = null;
        try {
            picked = UserStorage.get().getCurrentLocation();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // A picked location counts only with a non-empty city name; otherwise the located city is
        // used if locating succeeded, and else Beijing marked LOCATING_FAILED.
        if (picked != null && picked.getCity() != null && picked.getCity().length() > 0) {
            return picked;
        }
        Location located = locatedCity;
        if (located.getStatus() == LocationStatus.LOCATING_SUCCESS && located.getCity() != null) {
            return newLocation(located.getCity(), LocationStatus.LOCATING_SUCCESS);
        }
        return newLocation(DEFAULT_CITY, LocationStatus.LOCATING_FAILED);
    }

    /**
     * The located city and the state of locating. Never null. A failed attempt is retried.
     */
    public Location getCurrentCityReal() {
        // Only the FAILED state restarts locating; while LOCATING or after a success, the current
        // state is returned unchanged.
        if (locatedCity.getStatus() == LocationStatus.LOCATING_FAILED) {
            startLocating();
        }
        // Read once into a local, because another thread may replace locatedCity between reading
        // the status and reading the city.
        Location located = locatedCity;
        return newLocation(located.getCity(), located.getStatus());
    }

    // ---------------------------------------------------------------- locating

    private void startLocating() {
        if (!isLocationOn()) {
            setLocatedCity(newLocation(null, LocationStatus.LOCATING_FAILED));
            return;
        }
        // Marks the attempt as running before any result, so a previous FAILED turns into LOCATING
        // and readers see the retry.
        setLocatedCity(newLocation(null, LocationStatus.LOCATING));

        // A cached fix from any provider is used at once and no updates are requested; its age is
        // not checked.
        android.location.Location known = findLastKnownLocation();
        if (known != null) {
            onNewFix(known);
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                requestUpdates();
            }
        });
    }

    private void requestUpdates() {
        if (updating || locationManager == null) {
            return;
        }
        boolean requested = false;
        // Network is tried before GPS, and each enabled provider gets the same listener, so
        // whichever reports first wins and the listener then removes both registrations.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME_MS,
                            MIN_UPDATE_DISTANCE_M, listener, Looper.getMainLooper());
                    requested = true;
                }
            } catch (RuntimeException e) {
                // no permission or no such provider
                e.printStackTrace();
            }
        }
        // When no provider could be registered (all disabled, or every call threw), the attempt
        // fails now instead of waiting for the timeout.
        if (!requested) {
            setLocatedCity(newLocation(null, LocationStatus.LOCATING_FAILED));
            return;
        }
        updating = true;
        // The timeout is posted only after a successful registration, and stopUpdates removes it,
        // so a fix that arrives within 30 s cancels it.
        mainHandler.postDelayed(timeout, LOCATING_TIMEOUT_MS);
    }

    private void stopUpdates() {
        mainHandler.removeCallbacks(timeout);
        if (updating && locationManager != null) {
            try {
                locationManager.removeUpdates(listener);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        updating = false;
    }

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            stopUpdates();
            if (locatedCity.getStatus() == LocationStatus.LOCATING) {
                setLocatedCity(newLocation(null, LocationStatus.LOCATING_FAILED));
            }
        }
    };

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(android.location.Location location) {
            // Updates stop at the first fix, so one position is geocoded per attempt and later
            // movement is not tracked.
            stopUpdates();
            onNewFix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private void onNewFix(final android.location.Location fix) {
        if (fix == null) {
            return;
        }
        // lastFix keeps whichever of the old and new fixes has the later time, so an older fix
        // never replaces a newer one.
        lastFix = newer(lastFix, fix);
        // If no city can be found, the result is Beijing with status LOCATING_FAILED, which
        // getCurrentCityReal retries on its next call.
        geocodeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String city = findCity(fix);
                if (city != null) {
                    setLocatedCity(newLocation(city, LocationStatus.LOCATING_SUCCESS));
                } else {
                    setLocatedCity(newLocation(DEFAULT_CITY, LocationStatus.LOCATING_FAILED));
                }
            }
        });
    }

    /**
     * The city of a fix as named in city3 ("北京市" gives "北京"), null when the Geocoder has no
     * answer.
     */
    private String findCity(android.location.Location fix) {
        if (context == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(context, Locale.CHINA)
                    .getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            // Locality is the city; when it is empty, the province-level admin area is used
            // instead.
            String name = address.getLocality();
            if (name == null || name.length() == 0) {
                name = address.getAdminArea();
            }
            return toCity3Name(name);
        } catch (Exception e) {
            Log.w(TAG, "geocoder: " + e);
            return null;
        }
    }

    private static String toCity3Name(String name) {
        if (name == null) {
            return null;
        }
        name = name.trim();
        if (name.length() == 0) {
            return null;
        }
        // A trailing 市 is dropped for comparison, so "北京市" gives "北京", while a name that is only
        // "市" stays as it is.
        String stripped = name.endsWith("市") && name.length() > 1 ? name.substring(0, name.length() - 1) : name;
        try {
            City3Storage.City3.City[] cities = City3Storage.get().listAllCities();
            if (cities != null) {
                for (City3Storage.City3.City city : cities) {
                    if (city.name != null && (city.name.equals(name) || city.name.equals(stripped))) {
                        return city.name;
                    }
                }
                // Second pass, reached when no city is spelled exactly so: a city3 name that the
                // raw name starts with, e.g. "苏州市区" matches "苏州"; the first such name in list
                // order wins, not the longest.
                for (City3Storage.City3.City city : cities) {
                    if (city.name != null && city.name.length() > 0 && name.startsWith(city.name)) {
                        return city.name;
                    }
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // With no match, or when the city list throws, the stripped name is returned, so the
        // result need not be a city3 name.
        return stripped;
    }

    private android.location.Location findLastKnownLocation() {
        if (locationManager == null) {
            return null;
        }
        android.location.Location best = null;
        // All three providers are asked and the fix with the latest time is kept; a provider that
        // throws is skipped.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER}) {
            try {
                best = newer(best, locationManager.getLastKnownLocation(provider));
            } catch (RuntimeException e) {
                // no permission or no such provider
            }
        }
        return best;
    }

    private static android.location.Location newer(android.location.Location a, android.location.Location b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return b.getTime() >= a.getTime() ? b : a;
    }

    /**
     * Synchronized because both the main thread and the geocode worker call it, and the compare
     * and the post must not interleave.
     */
    private synchronized void setLocatedCity(Location location) {
        Location old = locatedCity;
        locatedCity = location;
        // An event is posted only when the status or the city changed, e.g. LOCATING with no city
        // to LOCATING with no city posts nothing; the sticky post lets later subscribers get the
        // latest state.
        if (old == null || old.getStatus() != location.getStatus()
                || !equal(old.getCity(), location.getCity())) {
            EventBus.getDefault().postSticky(new CityLocatedEvent(newLocation(location.getCity(), location.getStatus())));
        }
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static Location newLocation(String city, LocationStatus status) {
        Location location = new Location();
        location.setCity(city);
        location.setStatus(status);
        return location;
    }
}
