/*
 * Shows a header with a pager of promotional banners and turns the pages automatically.
 * onCreateView inflates the header and must run first, because loadData, refillAd and show use the
 * views it finds. loadData fetches the activity list, and refillAd drops hidden banners, sorts the
 * rest by order and converts them into Ad pages for the pager and its indicator. startAdFlip
 * schedules a Timer whose ticks are posted to the main thread. Each tick calls onAdFlip, which
 * advances the page only while the pager is idle, using the scroll state that the indicator
 * listener records.
 */
package com.ll.ui.tab.timeline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.ll.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.SpiceManager;
import com.viewpagerindicator.PageIndicator;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.DiscoverResponse;
import com.soldavio.utils.ViewPagerInListViewListenerDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class AdController {
    private static final long AD_FLIP_PERIOD_MS = 2000;

    private final Context context;
    private final View.OnClickListener onClickListener;
    private ViewPager adPager;
    private PageIndicator adIndicator;
    private View viewPagerContainer;
    private Timer adFlipTimer;
    /**
     * Last scroll state reported by the pager; onAdFlip reads it to skip automatic flips while the
     * user drags or the pager is settling.
     */
    private int pageScrollState;
    private View header;
    /**
     * The most recent response given to refillAd, exposed through getResponseCache.
     */
    private DiscoverResponse responseCache;

    /**
     * Bound to the main looper so that timer ticks, which run on the Timer's own thread, can move
     * the pager on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public AdController(Context context, View.OnClickListener onClickListener) {
        this.context = context;
        this.onClickListener = onClickListener;
    }

    public View onCreateView(ViewGroup parent) {
        // ad pager
        header = LayoutInflater.from(getContext()).inflate(R.layout.ad, parent, false);
        adPager = (ViewPager) header.findViewById(R.id.viewpagerAd);
        adPager.setOnTouchListener(new ViewPagerInListViewListenerDelegate());
        adIndicator = (PageIndicator) header.findViewById(R.id.viewpagerIndicator);
        viewPagerContainer = header.findViewById(R.id.viewPagerContainer);
        return header;
    }

    public void loadData(SpiceManager spiceManager) {
        // The result arrives through onSuccess, which rebuilds the pager via refillAd.
        spiceManager.execute(new SimpleRequest("/activity/list", null, DiscoverResponse.class), new BaseListener<DiscoverResponse>() {

            @Override
            protected void onSuccess(DiscoverResponse discoverResponse) {
                refillAd(discoverResponse);
            }
        });
    }

    public void refillAd(final DiscoverResponse response) {
        responseCache = response;

        // Copies the array into a mutable list so hidden entries can be removed; a null array
        // yields an empty list.
        ArrayList<DiscoverResponse.InnerActivity> activities = response.activities == null
                ? new ArrayList<DiscoverResponse.InnerActivity>()
                : new ArrayList<DiscoverResponse.InnerActivity>(Arrays.asList(response.activities));
        Iterator<DiscoverResponse.InnerActivity> iter = activities.iterator();
        while (iter.hasNext()) {
            DiscoverResponse.InnerActivity next = iter.next();
            // Drops only activities whose banner is present and flagged not to show; an activity
            // with no banner stays.
            if (next.banner != null && !next.banner.show) {
                iter.remove();
            }
        }
        Collections.sort(activities, new Comparator<DiscoverResponse.InnerActivity>() {
            @Override
            public int compare(DiscoverResponse.InnerActivity lhs, DiscoverResponse.InnerActivity rhs) {
                // Sorts ascending by banner order, and a missing element or banner counts as 0:
                // for orders 5, none and -2 the result is -2, none, 5. The sort is stable, so
                // equal orders keep the response order.
                return (lhs == null || lhs.banner == null ? 0 : lhs.banner.order) - (rhs == null || rhs.banner == null ? 0 : rhs.banner.order);
            }
        });
        AdPagerAdapter adAdapter = new AdPagerAdapter(convert(activities.toArray(new DiscoverResponse.InnerActivity[activities.size()])));
        adAdapter.setListener(onClickListener);
        adPager.setAdapter(adAdapter);
        // The change listener is set through the indicator, which is bound to the pager just
        // above, and it only records the scroll state.
        adIndicator.setViewPager(adPager);
        adIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                pageScrollState = state;
            }
        });

        // Tests the unfiltered array, but show also checks the adapter count, so if every banner
        // is hidden the pager still ends up gone.
        if (response.activities == null || response.activities.length == 0) {
            show(false);
        } else {
            show(true);
        }
    }
    
    private Ad[] convert(DiscoverResponse.InnerActivity[] innerActivities) {
        // Collections2.transform returns a lazy view; toArray runs the conversion once for each
        // element.
        return Collections2.transform(Arrays.asList(innerActivities), new Function<DiscoverResponse.InnerActivity, AdController.Ad>() {
            @Override
            public AdController.Ad apply(DiscoverResponse.InnerActivity input) {
                return convert(input);
            }
        }).toArray(new Ad[0]);
    }

    private Ad convert(DiscoverResponse.InnerActivity input) {
        Ad ad = new Ad();
        // An activity without a banner gets a null image URL.
        ad.ad_img = input.banner != null ? input.banner.url : null;
        ad.ad_text = input.title;
        ad.innerActivity = input;
        return ad;
    }

    /**
     * The first flip comes one period after the call, then one every 2000 ms.
     */
    public void startAdFlip() {
        if (adFlipTimer == null) {
            adFlipTimer = new Timer();
        }

        adFlipTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Hands the tick from the Timer thread to the main thread before the pager is
                // touched.
                AdController.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AdController.this.onAdFlip();
                    }
                });
            }
        }, AD_FLIP_PERIOD_MS, AD_FLIP_PERIOD_MS);
    }

    public void stopAdFlip() {
        if (null != adFlipTimer) {
            adFlipTimer.cancel();
            // Cleared because a cancelled Timer cannot schedule again, so the next startAdFlip
            // creates a fresh one.
            adFlipTimer = null;
        }
    }

    public void onAdFlip() {
        // Flips only when the pager is idle, so an automatic flip never interrupts a drag or a
        // running animation.
        if (adPager != null && pageScrollState == ViewPager.SCROLL_STATE_IDLE) {
            int nextItem = adPager.getCurrentItem() + 1;
            // Wraps to the first page: with 3 ads and page 2 showing, nextItem is 3, which is not
            // below 3, so it becomes 0. A missing adapter also gives 0.
            if (adPager.getAdapter() == null || nextItem >= adPager.getAdapter().getCount()) {
                nextItem = 0;
            }
            adPager.setCurrentItem(nextItem, true);
        }
    }

    private Context getContext() {
        return context;
    }

    public void show(boolean show) {
        // The container is visible only when show is true and the pager has at least one page.
        viewPagerContainer.setVisibility(show && adPager.getAdapter() != null && adPager.getAdapter().getCount() > 0
                ? View.VISIBLE : View.GONE);
    }

    public DiscoverResponse getResponseCache() {
        return responseCache;
    }

    private static class AdPagerAdapter extends PagerAdapter {

        private final Ad[] ads;

        public AdPagerAdapter(Ad[] ads) {
            this.ads = ads;
        }

        /**
         * The default click handler shows the clicked view's id as a toast until setListener
         * replaces it, and refillAd always replaces it.
         */
        private View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(view.getContext(), String.valueOf(view.getId()), Toast.LENGTH_SHORT).show();
            }
        };

        public void setListener(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getCount() {
            return ads.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View parentView = LayoutInflater.from(container.getContext()).inflate(R.layout.ad_item, container, false);
            // Every page gets the same id, and the Ad is stored as the tag, so a shared listener
            // tells pages apart through getTag.
            parentView.setId(android.R.id.button1);
            ImageView imageView = (ImageView) parentView.findViewById(R.id.imageView);
            TextView title = (TextView) parentView.findViewById(R.id.textViewTitle);
            Ad item = ads[position];
            bindView(item, imageView, title);
            // Inserts the page at index 0 of the container; the returned view is also the key
            // object that isViewFromObject compares by equals.
            container.addView(parentView, 0);

            parentView.setTag(item);
            parentView.setOnClickListener(listener);
            return parentView;
        }

        private void bindView(Ad item, ImageView imageView, TextView title) {
            ImageLoader.getInstance().displayImage(item.ad_img, imageView);
            title.setText(item.ad_text);
            // The text is set but the title stays invisible, so only the image shows.
            title.setVisibility(View.INVISIBLE);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View parentView = (View) object;
            // Cancels any pending image load for this page before removing it, so a late load does
            // not land in a discarded view.
            ImageLoader.getInstance().cancelDisplayTask((ImageView) parentView.findViewById(R.id.imageView));
            container.removeView(parentView);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }

    /**
     * Display form of one activity: the image URL, the caption, and the source activity for click
     * handlers that read the page tag.
     */
    public static class Ad {
        public String ad_img;
        public String ad_text;
        public DiscoverResponse.InnerActivity innerActivity;
    }
}
