/*
 * Keeps the video frame square by measuring with the width spec for both sides and then forcing
 * the height to the measured width.
 */
package com.soldavio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView as high as it is wide (the timeline's square media frame).
 */
public class SquareVideoView extends VideoView {

    public SquareVideoView(Context context) {
        super(context);
    }

    public SquareVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed as the height too, and the next lines override whatever height
        // VideoView chose: a 720 px wide view ends up 720 by 720.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}
