/*
 * Checks the city picker reached from the positions tab. The device reports a network fix that
 * DeviceGeocoder turns into 宁波, and the picker offers that located city, a hot-city row and a list
 * of cities. Picking a city changes the tab's title, resets its area filter and reloads its
 * positions. A second test checks the search box's text size on a density 2 screen.
 */
package com.ll.work;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ll.R;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.work.CityListActivity;
import com.ll.ui.tab.work.WorkPositionFragment;
import com.ll.ui.views.HotCityGridLayout;
import com.soldavio.storage.UserStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** W2: the city picker, with the device located in Ningbo. */
@Config(shadows = DeviceGeocoder.class)
public class CityPickerTest extends WorkTestCase {

    /**
     * Opens the picker from the work tab's city widget and returns it once its list adapter is
     * set, so callers can read rows straight away.
     */
    static CityListActivity openPicker(TabActivity tab) throws Exception {
        workTab(tab).getView().findViewById(R.id.compoundWidgets).performClick();
        final CityListActivity picker = follow(tab, CityListActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return picker.listView.getAdapter() != null;
            }
        });
        return picker;
    }

    @Test
    public void locatedHotAndListedCities() throws Exception {
        // A last known network fix close enough to the point DeviceGeocoder maps to 宁波市.
        android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(29.8683);
        fix.setLongitude(121.5440);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        String name = "城市-" + System.nanoTime() % 100000;
        // A position in 宁波 with a unique name, so its row shows whether the tab loaded that city's
        // positions.
        position(company("镇海炼化"), name, "24", "5", "", "");

        TabActivity tab = start(TabActivity.class, new Intent());
        final WorkPositionFragment work = workTab(tab);
        final CityListActivity picker = openPicker(tab);
        final ListView list = picker.listView;
        // The located city is shown later than the list itself, so the test waits for its text.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "宁波".equals(((TextView) list.findViewById(R.id.city)).getText().toString());
            }
        });
        // Row 1 is the hot-city grid; getView builds it fresh with no view to reuse.
        String hot = texts(list.getAdapter().getView(1, null, list));
        assertTrue(hot, hot.contains("热门城市") && hot.contains("北京") && hot.contains("成都"));
        assertTrue(list.getAdapter().getView(1, null, list) instanceof HotCityGridLayout);
        assertEquals(14, list.getAdapter().getCount());

        // the located city: the positions tab shows its positions
        list.findViewById(R.id.city).performClick();
        assertTrue(picker.isFinishing());
        assertEquals("宁波", UserStorage.get().getCurrentLocation().getCity());
        waitForRows(work, name, true);
        assertEquals("宁波", ((TextView) work.getView().findViewById(R.id.titleBtnLeft)).getText().toString());
        // Choosing a city resets the area filter to its whole-city entry.
        assertEquals("全城", ((TextView) work.getView().findViewById(R.id.textViewCriteriaRegion)).getText().toString());

        // a listed city (苏州): no positions there
        CityListActivity again = openPicker(tab);
        // Rows from 2 on are cities; the loop walks them until it reaches 苏州.
        int row = 2;
        while (!"苏州".equals(((com.ll.storage.City3Storage.City3.City) again.listView.getAdapter().getItem(row)).name)) {
            row++;
        }
        again.listView.performItemClick(null, row, row);
        waitForRows(work, name, false);
        // The tab shows its empty view with the no-results text instead of the tagged row.
        assertTrue(work.getView().findViewById(R.id.emptyFragment).getVisibility() == android.view.View.VISIBLE);
        assertTrue(texts(work.getView().findViewById(R.id.emptyFragment)).contains("哎呀，没有搜索结果，换个条件试试吧"));
    }

    /** On a phone of density 2 the picker's search box has its 15sp, though the screens before it showed one too. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void searchBoxTextSizeOnADenseScreen() throws Exception {
        CityListActivity picker = openPicker(start(TabActivity.class, new Intent()));
        // With xhdpi, scaledDensity is 2, so 15sp expects 30 pixels, within half a pixel.
        assertEquals(15 * picker.getResources().getDisplayMetrics().scaledDensity,
                ((TextView) picker.searchView.findViewById(R.id.searchBox)).getTextSize(), 0.5f);
    }
}
