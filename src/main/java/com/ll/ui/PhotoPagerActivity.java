/*
 * Full-screen swipeable viewer for image URIs passed with a starting page; tapping a photo closes
 * it. actionView packs the "uris" and "index" extras, and onCreate reads them, hands the array to
 * SamplePagerAdapter and jumps to the page. Each page is a PhotoView created on demand, filled by
 * ImageLoader and removed from the pager once scrolled away.
 */
package com.ll.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.ll.App;
import com.ll.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.soldavio.ui.photo.HackyViewPager;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoPagerActivity extends Activity implements PhotoViewAttacher.OnViewTapListener {
    private String[] uris;
    private int index;
    private SamplePagerAdapter adapter;

    /**
     * The index is the zero-based page shown first.
     */
    public static void actionView(Context context, String[] urls, int index) {
        Intent intent = new Intent(context, PhotoPagerActivity.class);
        intent.putExtra("uris", urls);
        intent.putExtra("index", index);
        context.startActivity(intent);
    }

    public void parseIntent() {
        uris = getIntent().getStringArrayExtra("uris");
        // A missing index defaults to the first page.
        index = getIntent().getIntExtra("index", 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_pager_activity);
        ViewPager mViewPager = (HackyViewPager) findViewById(R.id.viewPager);
        parseIntent();
        // Without a URI array there is nothing to show, so the activity closes at once.
        if (uris != null) {
            adapter = new SamplePagerAdapter(uris);
            mViewPager.setAdapter(adapter);
            // An index past the end is ignored and the pager stays on page 0; for example, 3 URIs
            // with index 5 open the first page.
            if (index < adapter.getCount()) {
                mViewPager.setCurrentItem(index);
            }
        } else {
            finish();
        }
    }


    /**
     * Every PhotoView registers this listener, so one tap on any photo acts like back.
     */
    @Override
    public void onViewTap(View view, float x, float y) {
        onBackPressed();
    }

    class SamplePagerAdapter extends PagerAdapter {
        private final String[] uris;

        public SamplePagerAdapter(String[] uris) {
            this.uris = uris;
        }

        @Override
        public int getCount() {
            return uris.length;
        }

        /**
         * Returns the PhotoView itself as the page key, which isViewFromObject compares by
         * identity and destroyItem removes.
         */
        @Override
        public View instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(container.getContext());
            ImageLoader.getInstance().displayImage(uris[position], photoView, App
                    .createDisplayImageOptionsBuilder().build(),
                    null, new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri, View view, int current, int total) {

                        }
                    });

            // The adapter must add the page to the container itself, filling the whole pager.
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            photoView.setOnViewTapListener(PhotoPagerActivity.this);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
