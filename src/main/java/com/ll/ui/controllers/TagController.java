/*
 * Fills a FlowLayout with one small rounded label per non-empty tag, after removing whatever it
 * held before. Each label gets padding of 4dp sideways and 2dp vertically, and its background
 * color comes from a shared palette.
 */
package com.ll.ui.controllers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.widget.TextView;

import com.ll.App;

import org.apmem.tools.layouts.FlowLayout;

public class TagController {

    public final FlowLayout flowLayoutExtra;
    /**
     * This index is static, so the palette cycles across every TagController instead of restarting
     * for each list.
     */
    public static int currentColorI=0;
    private static int[] colors=new int[]{
            Color.parseColor("#ececec")
    };

    public TagController(FlowLayout rootView) {
        flowLayoutExtra=rootView;
    }
    public void populate(String[] position_tags) {
        clear();
        if (position_tags != null) {
            for (String tag : position_tags) {
                // Null and empty strings produce no label.
                if (!TextUtils.isEmpty(tag)){
                    TextView tv = new TextView(getContext());
                    int dp4 = (int) (4 * App.getDip1());
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setCornerRadius(1 * App.getDip1());
                    gradientDrawable.setColor(getNextColor());
                    tv.setBackgroundDrawable(gradientDrawable);
                    tv.setPadding(dp4,dp4/2, dp4, dp4/2);
                    tv.setTextSize(11);
                    tv.setTextColor(Color.BLACK);
                    tv.setText(tag);
                    flowLayoutExtra.addView(tv);
                }
            }
        }
    }

    /**
     * Returns the color at the shared index, then advances the index and wraps it to zero at the
     * end. With the single color here, the index goes from 0 to 1 and wraps back to 0, so every
     * tag gets the same color.
     */
    public static int getNextColor() {
        int  color=colors[currentColorI++];
        if (currentColorI>=colors.length){
            currentColorI=0;
        }
        return color;
    }

    private Context getContext() {
        return flowLayoutExtra.getContext();
    }

    public void clear() {
        flowLayoutExtra.removeAllViews();
    }
}
