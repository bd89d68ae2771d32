/*
 * A list row that shows the located city with its status. init renders the state read from the
 * location manager singleton, so the row has content before any event arrives. While attached, the
 * row is registered on EventBus as sticky: the last CityLocatedEvent is delivered at registration,
 * and later events update the row on the main thread. A failed locate shows a fixed message,
 * LOCATING shows a spinner beside the city, and any other status makes the city text clickable.
 */
package com.ll.ui.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ll.R;
import com.ll.manager.BaseLocationManager;
import com.ll.model.Location;
import com.ll.model.LocationStatus;
import com.ll.ui.tab.work.CityLocatedEvent;

import de.greenrobot.event.EventBus;

public class TagCityView extends LinearLayoutCompat {
    private static final String TAG = TagCityView.class.getSimpleName();
    /**
     * Shown in place of a city name when the status is LOCATING_FAILED.
     */
    private static final String LOCATING_FAILED = "无法获取当前所在城市";

    private TextView sortKey;
    private TextView city;
    private ProgressBar progressBar;
    private OnCitySelectedListener listener;

    public TagCityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TagCityView(Context context) {
        this(context, null);
    }

    private void init(final Context context) {
        // With attachToRoot true, inflate returns the root passed in, which is this view, so the
        // cast holds.
        LinearLayoutCompat root = (LinearLayoutCompat) LayoutInflater.from(context).inflate(R.layout.listview_item_locate_city, this, true);
        sortKey = (TextView) root.findViewById(R.id.sortKey);
        city = (TextView) root.findViewById(R.id.city);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);

        Location location = BaseLocationManager.getInstance().getCurrentCityReal();
        if (location.getStatus() == LocationStatus.LOCATING_FAILED) {
            progressBar.setVisibility(GONE);
            city.setText(LOCATING_FAILED);
        } else if (location.getStatus() == LocationStatus.LOCATING) {
            progressBar.setVisibility(VISIBLE);
            city.setText(location.getCity());
        } else {
            progressBar.setVisibility(GONE);
            city.setText(location.getCity());
            // Only this branch attaches the click listener, so a tap reports a city only once
            // locating has moved past LOCATING and LOCATING_FAILED.
            city.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Reads the text when the tap happens, so the listener gets the current
                        // trimmed city name.
                        listener.onCitySelected(city.getText().toString().trim());
                    }
                }
            });
        }
    }

    public void setOnCitySelectedListener(OnCitySelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sticky registration delivers the most recently posted CityLocatedEvent right away, so a
        // result posted while the view was detached is applied when it reattaches.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Paired with the registration in onAttachedToWindow, so the bus stops delivering to the
        // view and no longer keeps a reference to it after it leaves the window.
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this by its method name on the main thread, where the views may be changed.
     * It applies the same three status branches as init to the event's location.
     */
    public void onEventMainThread(final CityLocatedEvent event) {
        Log.i(TAG, "定位城市: " + event.getLocation().getCity() + ", location status: " + event.getReadableLocationStatus());
        Location location = event.getLocation();
        if (location.getStatus() == LocationStatus.LOCATING_FAILED) {
            progressBar.setVisibility(GONE);
            city.setText(LOCATING_FAILED);
        } else if (location.getStatus() == LocationStatus.LOCATING) {
            progressBar.setVisibility(VISIBLE);
            city.setText(location.getCity());
        } else {
            progressBar.setVisibility(GONE);
            city.setText(location.getCity());
            city.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCitySelected(city.getText().toString().trim());
                    }
                }
            });
        }
    }
}
