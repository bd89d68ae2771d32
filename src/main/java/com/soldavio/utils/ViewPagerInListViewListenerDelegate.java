package com.soldavio.utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Touch listener for a ViewPager inside a list row: once a drag is more horizontal than vertical
 * the list is asked not to intercept, so the pager gets the swipe; vertical drags still scroll
 * the list. The touch itself is left to the pager (returns false).
 */
public class ViewPagerInListViewListenerDelegate implements View.OnTouchListener {

    private float downX;
    private float downY;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ViewParent parent = v.getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                disallowIntercept(parent, true);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                float dy = Math.abs(event.getY() - downY);
                disallowIntercept(parent, dx >= dy);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                disallowIntercept(parent, false);
                break;
            default:
                break;
        }
        return false;
    }

    private static void disallowIntercept(ViewParent parent, boolean disallow) {
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }
}
