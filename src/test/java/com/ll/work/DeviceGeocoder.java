/*
 * Replaces Geocoder in the Robolectric tests that list it as a shadow. It reports itself present
 * and turns any point within half a degree of latitude and longitude of 29.87, 121.55 into a 浙江省
 * 宁波市 address, and any other point into no address.
 */
package com.ll.work;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The device's geocoder, as a phone in Ningbo answers: Robolectric's own knows no places. */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<Address>();
        // maxResults is not applied; at most one address is returned.
        if (Math.abs(latitude - 29.87) < 0.5 && Math.abs(longitude - 121.55) < 0.5) {
            Address address = new Address(Locale.CHINA);
            address.setAdminArea("浙江省");
            address.setLocality("宁波市");
            found.add(address);
        }
        return found;
    }
}
