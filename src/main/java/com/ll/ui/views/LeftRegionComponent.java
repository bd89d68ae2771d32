/*
 * A title bar's left region that inflates its own layout and shows one of two modes: a plain back
 * button with an optional left icon or text, or a compound widget with a city name and either a
 * spinner or an image, chosen by location status. Every constructor runs init, so the child fields
 * are looked up before any setter is called. The setters that switch modes hide the widgets of the
 * other mode and move the click listener onto the visible part.
 */
package com.ll.ui.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ll.R;
import com.ll.model.Location;
import com.ll.model.LocationStatus;

public class LeftRegionComponent extends RelativeLayout {

    private Button leftButton;
    private ImageView hint;
    private ProgressBar progressBar;
    private ImageView rightDrawable;
    /**
     * Holds leftButton, progressBar and rightDrawable. It is hidden in back-button mode, and in
     * location mode it is shown and takes the click listener.
     */
    private RelativeLayout compoundWidgets;
    private Button defaultBack;

    public LeftRegionComponent(Context context) {
        this(context, null);
    }

    public LeftRegionComponent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LeftRegionComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflates with this view as the parent, so the children attach directly and findViewById can
     * reach them. A view id missing from the layout leaves its field null, which the null checks
     * in the two setTitleLeft methods and setTitleLeftWithRightDrawable tolerate.
     */
    private void init() {
        inflate(getContext(), R.layout.title_bar_left_region, this);
        defaultBack = (Button) findViewById(R.id.defaultBack);
        leftButton = (Button) findViewById(R.id.titleBtnLeft);
        hint = (ImageView) findViewById(R.id.leftBtnHint);
        progressBar = (ProgressBar) findViewById(R.id.leftRegionProgress);
        rightDrawable = (ImageView) findViewById(R.id.rightDrawable);
        compoundWidgets = (RelativeLayout) findViewById(R.id.compoundWidgets);
    }

    public void setTitleLeft(int resId, OnClickListener listener) {
        if (defaultBack != null) {
            compoundWidgets.setVisibility(GONE);
            // A resId of 0 removes every compound drawable. Any other value puts that drawable on
            // the left side only.
            if (resId == 0) {
                defaultBack.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {
                defaultBack.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
            }
            defaultBack.setOnClickListener(listener);
        }
    }

    public void setTitleLeft(String textString, OnClickListener listener) {
        if (defaultBack != null) {
            // Reuses the icon path with 0 to hide compoundWidgets and strip any icon first. The
            // null listener it sets is replaced two lines later.
            setTitleLeft(0, null);
            defaultBack.setText(textString);
            defaultBack.setOnClickListener(listener);
        }
    }

    /**
     * Shows the spinner only while the status is LOCATING. LOCATING_SUCCESS and every other status
     * show the right image instead. The city text is always set, and the listener goes on the
     * container rather than on leftButton.
     */
    public void setTitleLeftWithRightDrawable(Location location, OnClickListener listener) {
        if (leftButton != null) {
            if (location.getStatus() == LocationStatus.LOCATING) {
                rightDrawable.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            } else if (location.getStatus() == LocationStatus.LOCATING_SUCCESS) {
                progressBar.setVisibility(View.GONE);
                rightDrawable.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
                rightDrawable.setVisibility(View.VISIBLE);
            }
            leftButton.setText(location.getCity());
            compoundWidgets.setVisibility(VISIBLE);
            defaultBack.setVisibility(View.GONE);
            compoundWidgets.setOnClickListener(listener);
        }
    }

    public void setHintVisibility(boolean show) {
        hint.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Replaces any listener set by setTitleLeft with one that calls the activity's onBackPressed.
     * The activity stays referenced for as long as the button keeps this listener.
     */
    public void setDefaultBack(final Activity activity) {
        defaultBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }
}
