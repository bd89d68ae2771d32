/*
 * Image switcher that loads images and handles taps. makeView supplies full-size ImageViews for
 * switching, and only the two-argument constructor adds the appear and disappear animations.
 * bindData either loads an image by URL through ImageManager or shows a drawable resource. A tap
 * goes to the listener stored by setOnClickListener if there is one; otherwise the ImageIntent
 * action opens http links in WebActivity and other URIs through an ACTION_VIEW intent.
 */
package com.ll.ui.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.ll.R;
import com.ll.library.module.Image;
import com.ll.library.module.ImageManager;
import com.ll.library.module.ImageProcesser;
import com.ll.ui.frameworks.WebActivity;

public class ImageGroup extends ImageSwitcher implements ViewSwitcher.ViewFactory,
        View.OnClickListener {


    /**
     * Tap target used when no listener is stored; if it is null or its action is empty, a tap does
     * nothing.
     */
    private ImageIntent action;

    public ImageGroup(Context context) {
        super(context);
        // This constructor sets no switch animations.
        setFactory(this);
    }

    public ImageGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFactory(this);
        setInAnimation(context, R.anim.appear);
        setOutAnimation(context, R.anim.disappear);
    }

    @Override
    public View makeView() {
        ImageView iv = new ImageView(getContext());
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        );
        iv.setLayoutParams(fl);
        return iv;
    }

    private View.OnClickListener mOnClickListener;

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // The real listener is always this view and l is called from onClick; passing null still
        // registers this, so taps then fall back to the action.
        mOnClickListener = l;
        super.setOnClickListener(this);
    }

    public void bindData(String url, ImageProcesser processer, int place_holder) {
        // ImageManager binds the image built from url and processer into this switcher, with
        // place_holder as the resource id.
        ImageManager.getInstance().bindImage(
                Image.createImage(url, processer),
                this,
                place_holder
        );
    }

    public void bindData(int res) {
        setImageDrawable(getResources().getDrawable(res));
    }

    @Override
    public void onClick(View v) {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(v);
        } else if (action != null && !TextUtils.isEmpty(action.getAction())) {
            if (action.getAction().startsWith("http://")) {
                Intent intent = new Intent(getContext(), WebActivity.class);
                intent.putExtra("url", action.getAction());
                getContext().startActivity(intent);
            } else {

                // startActivity throws when no app handles the URI; the exception is caught, so
                // the tap just does nothing.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(action.getAction()));
                    // The URI is also passed in the "ad" extra for the receiving activity.
                    intent.putExtra("ad", action.getAction());
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    // nothing
                }
            }
        }
    }

    public static class ImageIntent {
        private String action;
        private String imageUrl;

        public ImageIntent(String action, String imageUrl) {
            this.action = action;
            this.imageUrl = imageUrl;
        }

        public String getAction() {
            return action;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }


    public ImageIntent getAction() {
        return action;
    }
}
