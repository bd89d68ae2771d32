/*
 * Shows a one-time swipeable set of help pictures, then records the current version as last run
 * and optionally starts a follow-up Intent. The pager holds one blank page after the pictures, and
 * swiping onto it finishes the helper. Tapping the last picture finishes it too. When UserStorage
 * says the helper should not show, the activity skips straight to the same exit path.
 */
package com.ll.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ll.R;
import com.viewpagerindicator.CirclePageIndicator;
import com.soldavio.storage.UserStorage;

public class HelperActivity extends FragmentActivity implements View.OnClickListener {

	
	static int[] PICTURES = { R.drawable.helper1, R.drawable.helper2, R.drawable.helper3 };

	private ViewPager pager;
	private CirclePageIndicator indicator;
	private Intent pendingIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// May be null when started through the one-argument actionShow; onNext then just finishes.
		pendingIntent = getIntent().getParcelableExtra("pendingIntent");
		
		if (!UserStorage.get().shouldShowHelper()) {
			onNext();
			return ;
		}
		
		// With no pictures there is nothing to page through, so the activity closes without
		// recording the version.
		if (PICTURES.length == 0) {
			finish();
			return ;
		}
		setContentView(R.layout.helper_activity);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PictureAdapter(getSupportFragmentManager()));
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				// Page PICTURES.length is the trailing blank page, so reaching it ends the helper.
				if (isLast(page)) {
					onNext();
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// The indicator stays attached to the pager for its page listener but is not visible.
		indicator.setVisibility(View.INVISIBLE);
	}

	private boolean isLast(int page) {
		return page == PICTURES.length;
	}

	@Override
	public void onClick(View v) {
		onNext();
	}
	

	public static void actionShow(Context context) {
		actionShow(context, null);
	}
	
	public static void actionShow(Context context, Intent pendingIntent) {
		Intent intent = new Intent(context, HelperActivity.class);
		intent.putExtra("pendingIntent", pendingIntent);
		context.startActivity(intent);
	}

	private void onNext() {
		// Recorded before leaving, on every exit path through onNext.
		UserStorage.get().setLastRunVersionToThisVersion();
		if (null != pendingIntent) {
			startActivity(pendingIntent);
		}
		finish();
	}

	private class PictureAdapter extends PagerAdapter {

		public PictureAdapter(FragmentManager fm) {
		}

		@Override
		public int getCount() {
			// One page more than the pictures: the trailing blank page that triggers the exit.
			return PICTURES.length + 1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = null;
			Bundle args = new Bundle();
			// The blank page stores resource 0; the bundle is read back only for picture pages.
			args.putInt("imageResource", position < PICTURES.length ? PICTURES[position] : 0);
			args.putBoolean("last", isLast(position));
			
			view = isLast(position) ? new View(container.getContext()) : new ImageView(
					container.getContext());
			if (!isLast(position)) {
				((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
				int resource = args.getInt("imageResource");
				((ImageView) view).setImageResource(resource);
			}
			container.addView(view);
			// Only the last picture gets the click listener, so tapping it leaves the helper.
			if (position == PICTURES.length - 1) {
				view.setOnClickListener(HelperActivity.this);
			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View)object;
			container.removeView(view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
	}


}
