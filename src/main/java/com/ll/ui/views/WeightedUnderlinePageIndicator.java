/*
 * Draws one filled bar, the width of an equal share of the view, at currentPage + positionOffset
 * shares from the left padding. The pager drives those two fields through onPageScrolled, so the
 * bar slides with the finger. onPageSelected moves the bar only while the pager is idle, which
 * covers jumps made without scrolling. Every callback is also forwarded to an optional outer
 * listener.
 */
package com.ll.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.viewpagerindicator.PageIndicator;

/**
 * A bar under the current page's tab, after viewpagerindicator's UnderlinePageIndicator: the
 * view's width is split equally between the pages and the bar follows the pager's scrolling.
 */
public class WeightedUnderlinePageIndicator extends View implements PageIndicator {

    private static final int COLOR_SELECTED = 0xFF56CCBF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Last state from onPageScrollStateChanged. It decides whether onPageSelected may move the
     * bar.
     */
    private int scrollState;
    private int currentPage;
    /**
     * Fraction in [0, 1) of the way from currentPage to the next page while scrolling.
     */
    private float positionOffset;

    public WeightedUnderlinePageIndicator(Context context) {
        this(context, null);
    }

    public WeightedUnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(COLOR_SELECTED);
    }

    public void setSelectedColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        // If the adapter has shrunk below the current page, the last page is selected instead.
        // That call invalidates again, and this frame draws nothing.
        if (currentPage >= count) {
            setCurrentItem(count - 1);
            return;
        }
        int paddingLeft = getPaddingLeft();
        float pageWidth = (getWidth() - paddingLeft - getPaddingRight()) / (float) count;
        // Example: width 300, no padding and 3 pages give pageWidth 100. currentPage 1 with offset
        // 0.5 gives left 150, so the bar spans 150 to 250.
        float left = paddingLeft + pageWidth * (currentPage + positionOffset);
        canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), paint);
    }

    @Override
    public void setViewPager(ViewPager view) {
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(null);
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = view;
        viewPager.setOnPageChangeListener(this);
        // Starts at the pager's current page. positionOffset keeps its previous value until the
        // next scroll callback.
        currentPage = view.getCurrentItem();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        viewPager.setCurrentItem(item);
        // positionOffset is not reset here; the pager's next onPageScrolled sets it.
        currentPage = item;
        invalidate();
    }

    @Override
    public void notifyDataSetChanged() {
        // Only a redraw is needed, because onDraw reads the page count every time.
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        this.positionOffset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // While the pager is dragging or settling, onPageScrolled already places the bar. Moving
        // it here would snap it to the target page before the scroll gets there.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            positionOffset = 0;
            invalidate();
        }
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
