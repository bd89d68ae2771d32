/*
 * Grid of tappable hot-city names, three per row under a title row. bindData clears the grid, adds
 * a full-width title across all three columns in row 0, then adds one TextView per city, left to
 * right from row 1, with a width derived from the screen width. A tap passes that item's trimmed
 * text to the OnCitySelectedListener.
 */
package com.ll.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ll.R;
import com.ll.storage.City3Storage;

public class HotCityGridLayout extends GridLayout implements View.OnClickListener {

    private GridLayout grid;
    private OnCitySelectedListener listener;

    public HotCityGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public HotCityGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HotCityGridLayout(Context context) {
        this(context, null);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // With attachToRoot true, inflate returns the root, which is this view, so grid is this
        // same GridLayout with the layout's content merged in.
        grid = (GridLayout) LayoutInflater.from(context).inflate(R.layout.gridlayout_hot_cities, this, true);
        grid.setColumnCount(3);
        ButterKnife.inject(this);
    }

    public void setOnCitySelectedListener(OnCitySelectedListener listener) {
        this.listener = listener;
    }

    /**
     * cities must not be null; an empty array leaves only the title.
     */
    public void bindData(City3Storage.City3.City[] cities) {
        int total = cities.length;
        final int column = 3;
        // row is rounded down, and setRowCount(row + 2) adds the title row plus a possible partial
        // row; e.g. 7 cities give rows: title, 3, 3, 1.
        int row = total / column;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 61, getResources().getDisplayMetrics());
        final int screenWidth = displayMetrics.widthPixels;
        // e.g. a 1080 px screen at density 3 makes 61dp 183 px, so each column is (1080 - 183) / 3
        // = 299 px.
        final int width = (screenWidth - padding) / column;
        final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.67f, getResources().getDisplayMetrics());

        grid.removeAllViews();
        setColumnCount(column);
        setRowCount(row + 2);
        TextView title = new TextView(getContext());
        GridLayout.LayoutParams param = new GridLayout.LayoutParams();
        param.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, getResources().getDisplayMetrics());
        // The title spans the full screen width, not this view's measured width.
        param.width = screenWidth;
        param.columnSpec = GridLayout.spec(0, 3);
        param.rowSpec = GridLayout.spec(0);
        title.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics()), 0, 0, 0);
        title.setBackgroundColor(Color.parseColor("#d5edeb"));
        title.setTextColor(Color.parseColor("#333333"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setText("热门城市");
        title.setLayoutParams(param);
        grid.addView(title);

        // c and r track the cell; after every third item c wraps to 0 and r grows, so i=3 lands in
        // column 0, row 2.
        for (int i = 0, c = 0, r = 1; i < total; i++, c++) {
            if (c == column) {
                c = 0;
                r++;
            }
            TextView item = new TextView(getContext());
            param = new GridLayout.LayoutParams();
            param.height = height;
            param.width = width;
            // The first column gets 13dp left and 9dp right margins, the second 9dp right, and the
            // third 30dp right.
            if (c == 0) {
                param.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics());
                param.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, getResources().getDisplayMetrics());
            } else if (c == 1) {
                param.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, getResources().getDisplayMetrics());
            } else {
                param.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            }

            // Only the first city row gets the top gap; every item gets the same bottom gap.
            if (r == 1) {
                param.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.67f, getResources().getDisplayMetrics());
            }
            param.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.67f, getResources().getDisplayMetrics());

            param.columnSpec = GridLayout.spec(c);
            param.rowSpec = GridLayout.spec(r);
            param.setGravity(Gravity.CENTER);
            item.setBackgroundResource(R.color.white);
            item.setText(cities[i].name);
            item.setTextColor(Color.parseColor("#666666"));
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            item.setGravity(Gravity.CENTER);
            item.setLayoutParams(param);
            item.setOnClickListener(this);
            grid.addView(item);

        }
    }

    @Override
    public void onClick(View v) {
        // Only city items have this listener, since the title never gets one.
        if (v instanceof TextView && listener != null) {
            listener.onCitySelected(((TextView) v).getText().toString().trim());
        }
    }
}
