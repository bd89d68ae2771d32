/*
 * Shows a searchable list of cities grouped by pinyin initial, with a location header and a
 * hot-city grid above it, and a side bar for jumping to a letter. onCreate binds views and starts
 * a background thread that loads the cities from City3Storage, assigns their sort keys and sorts
 * them. The UI thread then builds the header views and the adapter. Picking a city from the
 * header, the grid or the list stores it as the user's current location, posts a sticky
 * CitySelectedEvent and closes the screen. The adapter stays null until that UI-thread step runs.
 */
package com.ll.ui.tab.work;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ll.R;
import com.ll.model.Location;
import com.ll.storage.City3Storage;
import com.ll.ui.adapters.CityAdapter;
import com.ll.ui.frameworks.BaseActivity;
import com.ll.ui.views.AfterTextChangedListener;
import com.ll.ui.views.HotCityGridLayout;
import com.ll.ui.views.OnCitySelectedListener;
import com.ll.ui.views.SideBar;
import com.ll.ui.views.StyleSearchView;
import com.ll.ui.views.TagCityView;
import com.ll.utils.pinyin.CharacterParser;
import com.ll.utils.pinyin.CharacterParserUtil;
import com.ll.utils.pinyin.PinyinComparator;
import com.soldavio.storage.UserStorage;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CityListActivity extends BaseActivity implements SideBar.OnTouchingLetterChangedListener {
    // 搜索相关
    public StyleSearchView searchView;

    public ListView listView;
    public SideBar sideBar;
    public LinearLayout searchBox;

    // 整理后的城市列表
    private List<City3Storage.City3.City> allCategoriedCities = new ArrayList<City3Storage.City3.City>();  // 所有
    private City3Storage city3Storage;
    private CityAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_citiy_list);

        findViews();

        // load data in background
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }).start();

        // Registered before the data has loaded; onTouchingLetterChanged returns early while the
        // adapter is still null.
        sideBar.setOnTouchingLetterChangedListener(this);


    }

    /**
     * Starts the screen with no extras; the chosen city comes back through the sticky
     * CitySelectedEvent, not through an activity result.
     */
    public static void actionSelectCity(Activity activity) {
        Intent intent = new Intent(activity, CityListActivity.class);
        activity.startActivity(intent);
    }

    private void findViews() {
        sideBar = findView(R.id.sidebar);
        listView = findView(R.id.listView);
        searchBox = (LinearLayout) findViewById(R.id.search_box);
    }

    private void loadData() {
        city3Storage = City3Storage.get();
        // Arrays.asList wraps the returned array, so sorting the list reorders that array.
        List<City3Storage.City3.City> all = Arrays.asList(city3Storage.listAllCities());
        final City3Storage.City3.City[] hot = city3Storage.listHotCities();

        // 按照拼音首字母进行分类分组
        for (City3Storage.City3.City city : all) {
            // Every city gets its sort key from its name before the list is ordered by
            // PinyinComparator.
            String sortKey = CharacterParserUtil.updateSortKey(city.name);
            city.setSortKey(sortKey);
        }

        // sort
        Collections.sort(all, new PinyinComparator());

        // 标记热门城市的分组
        for (int i = 0; i < hot.length; i++) {
            // Hot cities are marked with the "热门" group key only after the sort has run.
            hot[i].setSortKey("热门");
        }

        allCategoriedCities.addAll(all);


        // Views and the adapter must be created on the UI thread; hot is final so this runnable
        // can capture it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 搜索框
                searchView = (StyleSearchView) searchBox.findViewById(R.id.searchView);

                // 定位栏
                TagCityView tagCityView = new TagCityView(getActivity());

                // 热门城市
                HotCityGridLayout hotCityGridLayout = new HotCityGridLayout(getActivity());
                hotCityGridLayout.bindData(hot);

                // Both headers are added before setAdapter and are not selectable; list positions
                // therefore start after two header rows.
                listView.addHeaderView(tagCityView, null, false);
                listView.addHeaderView(hotCityGridLayout, null, false);

                // 声明适配器
                adapter = new CityAdapter(CityListActivity.this, allCategoriedCities);

                // 在此注册监听器
                tagCityView.setOnCitySelectedListener(new OnCitySelectedListener() {
                    @Override
                    public void onCitySelected(String city) {
                        handleCitySelectedEvent(city);
                    }
                });

                hotCityGridLayout.setOnCitySelectedListener(new OnCitySelectedListener() {
                    @Override
                    public void onCitySelected(String city) {
                        handleCitySelectedEvent(city);
                    }
                });

                adapter.setOnCitySelectedListener(new OnCitySelectedListener() {
                    @Override
                    public void onCitySelected(String city) {
                        handleCitySelectedEvent(city);
                    }
                });

                // The adapter also handles item clicks and reports the choice through its own city
                // listener.
                listView.setOnItemClickListener(adapter);

                // 填充适配器
                listView.setAdapter(adapter);

                // 搜索监听器
                searchView.setAfterTextChangedListener(new AfterTextChangedListener() {
                    @Override
                    public void afterTextChanged(String query) {

                        // An empty query scrolls back to the top, where position 0 is the location
                        // header.
                        if (query.isEmpty()) {
                            listView.setSelection(0);
                        } else {

                            // The query is turned into its full pinyin spelling; the header count
                            // is passed so the returned position already skips the headers.
                            String totalSpelling = CharacterParser.getInstance().getSpelling(query);

                            int position = adapter.getPrecisePosition(totalSpelling, listView.getHeaderViewsCount());
                            listView.setSelection(position);
                        }
                    }
                });


            } // end run
        }); // end runOnUiThread
    } // end loadData()


    /**
     * Only the city is set on the new Location. It is stored for the user and posted sticky, so
     * subscribers that register later still receive it, and then the activity finishes.
     */
    private void handleCitySelectedEvent(String city) {
        Location location = new Location();
        location.setCity(city);

        UserStorage.get().setCurrentLocation(location);

        EventBus.getDefault().postSticky(new CitySelectedEvent(location));

        finish();
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        // the adapter is created once the background loading has finished
        if (adapter == null) {
            return;
        }
        // Uses only the first character of the touched letter, so s must be non-empty; the header
        // count offsets the section position.
        int position = adapter.getPositionForSection(s.charAt(0), listView.getHeaderViewsCount());
        listView.setSelection(position);
    }
}
