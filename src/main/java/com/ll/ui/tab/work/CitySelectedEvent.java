/*
 * Carries the Location the user picked; CityListActivity posts it as a sticky EventBus event.
 */
package com.ll.ui.tab.work;

import com.ll.model.Location;

public class CitySelectedEvent {

    private Location location;


    public CitySelectedEvent(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return this.location;
    }


}
