/*
 * Wraps a Location from a city lookup and turns its locating status into a display string.
 */
package com.ll.ui.tab.work;

import com.ll.model.Location;
import com.ll.model.LocationStatus;

public class CityLocatedEvent {
    public static final String EVENT_LOCATING = "定位中";
    public static final String EVENT_LOCATING_SUCCESS = "定位成功";
    public static final String EVENT_LOCATING_FAILED = "无法获得当前城市";

    public String getReadableLocationStatus() {
        // LOCATING gives 定位中, LOCATING_SUCCESS gives 定位成功, and any other status gives the failure
        // text.
        return this.location.getStatus() == LocationStatus.LOCATING ? EVENT_LOCATING : this.location.getStatus() == LocationStatus.LOCATING_SUCCESS ? EVENT_LOCATING_SUCCESS : EVENT_LOCATING_FAILED;
    }

    private Location location;


    public CityLocatedEvent(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return this.location;
    }


}
