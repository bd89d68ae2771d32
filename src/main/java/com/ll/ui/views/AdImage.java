/*
 * Horizontal layout that shows an ad image above a slogan text, sized to a fixed 4:1
 * width-to-height ratio. initViews builds a vertical container holding an ImageGroup4Ad with side
 * and top margins plus the slogan TextView. bindData loads the image URL and sets the slogan.
 * onMeasure derives the height from the width and re-measures the children with the border space
 * removed.
 */
package com.ll.ui.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ll.R;

public class AdImage extends LinearLayoutCompat implements ImageBinder {

    /**
     * Height is width divided by this; e.g. a width of 1080 px gives a height of 270 px.
     */
    public static final float RATIO = 4.0f;

    private ImageGroup4Ad mSingle;
    private TextView slogan;

    private int horiBorder;
    private int topBorder;

    private LinearLayout container;

    public AdImage(Context context) {
        this(context, null);
    }

    public AdImage(
            Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The parent's height spec is ignored; only the width decides the height.
        int height = (int) (1.0f * width / RATIO);

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
        // empty is the left plus right margin; e.g. horiBorder 12 px leaves 1080 - 24 = 1056 px
        // for children, and containerHeight drops topBorder, e.g. 270 - 10 = 260.
        int empty = 0;
        empty += horiBorder * 2;
        int containerHeight = height;
        containerHeight -= topBorder;
        if (mSingle != null) {
            // These measurements run after super.onMeasure, so these exact sizes replace the ones
            // LinearLayout gave the children.
            mSingle.measure(
                    MeasureSpec.makeMeasureSpec(width - empty, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(containerHeight, MeasureSpec.EXACTLY)
            );
        }

        if (slogan != null) {
            // The slogan gets a square spec, width minus borders on both axes.
            slogan.measure(
                    MeasureSpec.makeMeasureSpec(width - empty, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(width - empty, MeasureSpec.EXACTLY)
            );
        }

        if (container != null) {
            container.measure(
                    MeasureSpec.makeMeasureSpec(width - empty, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(containerHeight, MeasureSpec.EXACTLY)
            );
        }
    }


    private void initViews() {
        setOrientation(LinearLayout.HORIZONTAL);
        horiBorder = getResources().getDimensionPixelSize(R.dimen.image_group_border_hori);
        topBorder = getResources().getDimensionPixelSize(R.dimen.image_group_border_top);

        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);

        // Inflated without a parent, so the layout root must be an ImageGroup4Ad or the cast
        // fails.
        mSingle = (ImageGroup4Ad) inflate(getContext(), R.layout.image_switcher_common_layout, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.leftMargin = horiBorder;
        lp.rightMargin = horiBorder;
        lp.topMargin = topBorder;
        lp.weight = 1;
        container.addView(mSingle, lp);

        slogan = (TextView) inflate(getContext(), R.layout.discover_ad_item_slogan, null);
        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Image and slogan both carry weight 1 in the vertical container.
        lp.weight = 1;
        container.addView(slogan, lp);
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        addView(container, lp);
    }

    @Override
    public void bindData(String content, String title) {
        // content is the image URL, loaded with no processor and a transparent placeholder; title
        // becomes the slogan.
        mSingle.bindData(content, null, R.drawable.view_holder_transparent);
        slogan.setText(title);
    }
}
