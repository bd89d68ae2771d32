/*
 * Shows one equal-width tab per adapter page and keeps the tab selection and the ViewPager's
 * current page in step in both directions. When the pager changes page, onPageSelected calls
 * setCurrentItem, which marks the matching child selected; the title's colour list turns that
 * state into colour. A tap goes the other way: tabClickListener moves the pager to the tab's
 * index. The indicator registers itself as the pager's page-change listener and forwards every
 * callback to an optional outer listener. setViewPager must come first, since setCurrentItem and
 * notifyDataSetChanged read viewPager.
 */
package com.ll.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.PageIndicator;

/**
 * A row of equally wide tabs for a ViewPager, after viewpagerindicator's TabPageIndicator: one tab
 * per page with the adapter's page title (and icon, for an IconPagerAdapter), the current page's
 * tab selected, a tap on a tab switches the pager. Each tab can carry a number badge
 * ({@link TabView#setNumberHint(String)}).
 */
public class WeightedTabPageIndicator extends LinearLayout implements PageIndicator {

    private static final int COLOR_SELECTED = 0xFF56CCBF;
    private static final int COLOR_NORMAL = 0xFF666666;
    private static final int COLOR_BADGE = 0xFFF25A5A;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Survives notifyDataSetChanged rebuilds and is clamped there when the page count shrinks.
     */
    private int selectedTabIndex;

    /**
     * One listener serves every tab. It reads the page index that each TabView was built with, so
     * it relies on every clickable child being a TabView.
     */
    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (viewPager != null) {
                viewPager.setCurrentItem(((TabView) view).getIndex());
            }
        }
    };

    public WeightedTabPageIndicator(Context context) {
        this(context, null);
    }

    public WeightedTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Binding the same pager again returns early and does not rebuild the tabs.
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            // Detaches from the previous pager so it stops driving this indicator.
            viewPager.setOnPageChangeListener(null);
        }
        // An adapter is required because notifyDataSetChanged reads its count and titles straight
        // away.
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = view;
        // ViewPager.setOnPageChangeListener keeps a single listener, so other code must listen
        // through this indicator's setOnPageChangeListener instead of the pager.
        view.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void notifyDataSetChanged() {
        // Tabs are built anew each time, so badges set through setNumberHint are lost and must be
        // set again after this call.
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        IconPagerAdapter iconAdapter = adapter instanceof IconPagerAdapter ? (IconPagerAdapter) adapter : null;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            int iconResId = iconAdapter != null ? iconAdapter.getIconResId(i) : 0;
            TabView tabView = new TabView(getContext(), i, title == null ? "" : title, iconResId);
            tabView.setOnClickListener(tabClickListener);
            // Width 0 with weight 1 gives every tab an equal share of the row.
            addView(tabView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Keeps the selection inside the new page range. For example, selected 4 with 3 pages
        // becomes 2; with 0 pages it becomes -1, and Math.max below turns that into 0.
        if (selectedTabIndex >= count) {
            selectedTabIndex = count - 1;
        }
        setCurrentItem(Math.max(selectedTabIndex, 0));
        requestLayout();
    }

    @Override
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        selectedTabIndex = item;
        // When the page changes, the pager calls onPageSelected, which re-enters this method with
        // the same item. On that second pass the pager is already on that page and reports
        // nothing, so the round trip ends.
        viewPager.setCurrentItem(item);
        int tabCount = getChildCount();
        for (int i = 0; i < tabCount; i++) {
            // The selected state reaches the title through duplicateParentState and switches its
            // colour.
            getChildAt(i).setSelected(i == item);
        }
    }

    /**
     * @return the tab of that page, null if there is none
     */
    public TabView getTabView(int index) {
        // getChildAt gives null for an index out of range, and the instanceof check turns that
        // into null.
        View child = getChildAt(index);
        return child instanceof TabView ? (TabView) child : null;
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Updates the tabs first, so the outer listener sees the indicator already in step.
        setCurrentItem(position);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    /**
     * One tab: the title (with the page icon on its left) centred, a number badge at its top right.
     */
    public static class TabView extends FrameLayout {
        /**
         * Page index fixed when the tab is built. The tab-click listener moves the pager to it.
         */
        private final int index;
        private final TextView titleView;
        private final TextView badgeView;

        TabView(Context context, int index, CharSequence title, int iconResId) {
            super(context);
            this.index = index;
            float dip = context.getResources().getDisplayMetrics().density;

            titleView = new TextView(context);
            titleView.setText(title);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // A ColorStateList takes the first state set that matches. Selected is listed first,
            // and the empty set acts as the default colour.
            titleView.setTextColor(new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_selected}, new int[0]},
                    new int[]{COLOR_SELECTED, COLOR_NORMAL}));
            // The title takes its selected state from the TabView, which is what setCurrentItem
            // sets.
            titleView.setDuplicateParentStateEnabled(true);
            if (iconResId != 0) {
                // The icon is drawn left of the text, only when the adapter gave a non-zero
                // resource id.
                titleView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
                titleView.setCompoundDrawablePadding((int) (4 * dip));
            }
            addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            badgeView = new TextView(context);
            badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            badgeView.setTextColor(0xFFFFFFFF);
            badgeView.setGravity(Gravity.CENTER);
            badgeView.setMinWidth((int) (16 * dip));
            badgeView.setPadding((int) (4 * dip), 0, (int) (4 * dip), 0);
            GradientDrawable background = new GradientDrawable();
            background.setColor(COLOR_BADGE);
            // A radius of 8dp is half of the 16dp badge height, which rounds the ends fully.
            background.setCornerRadius(8 * dip);
            badgeView.setBackgroundDrawable(background);
            // Hidden until setNumberHint receives a value to show.
            badgeView.setVisibility(GONE);
            LayoutParams badgeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (16 * dip), Gravity.TOP | Gravity.RIGHT);
            badgeParams.setMargins(0, (int) (4 * dip), (int) (4 * dip), 0);
            addView(badgeView, badgeParams);
        }

        public int getIndex() {
            return index;
        }

        /**
         * Shows the number as a badge; null, "" and "0" hide it.
         */
        public void setNumberHint(String hint) {
            // Only null, the empty string and exactly "0" hide the badge; any other text, such as
            // "00", is shown.
            if (TextUtils.isEmpty(hint) || "0".equals(hint)) {
                badgeView.setText("");
                badgeView.setVisibility(GONE);
            } else {
                badgeView.setText(hint);
                badgeView.setVisibility(VISIBLE);
            }
        }

        public String getNumberHint() {
            // A hidden badge gives null, so "hidden" and "never set" look the same to callers.
            return badgeView.getVisibility() == VISIBLE ? badgeView.getText().toString() : null;
        }
    }
}
