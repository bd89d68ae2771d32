/*
 * Wraps an already inflated title bar: the constructor looks up its child views once, and every
 * later call null-checks the child it touches, so a layout that lacks a view simply ignores calls
 * for it. The centre is shared by the title text container and the search view; setTitleText shows
 * the container and hides the search view, while setSearchView and setFakeSearchView do the
 * opposite. Left-side calls are passed to LeftRegionComponent unchanged. Right-button calls change
 * the button's text, drawable and listener directly.
 */
package com.soldavio.widget;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ll.R;
import com.ll.model.Location;
import com.ll.ui.views.LeftRegionComponent;
import com.ll.ui.views.OnSearchListener;
import com.ll.ui.views.StyleSearchView;

public class TitleController {

	/**
	 * Null when the View-only constructor is used.
	 */
	private final Activity activity;
	/**
	 * This field and the other view fields below stay null if titlebar was null or the layout has
	 * no view with that id.
	 */
	private TextView titleText;
	private Button titleBtnRight;
	private ImageView titleBtnRightNewMessage;
	private ProgressBar progressBar;
	private StyleSearchView searchView;
	private LinearLayout titleContainer;
	private LeftRegionComponent leftRegionComponent;

	public TitleController(Activity activity, View titlebar) {
		this.activity = activity;

		if (titlebar != null) {
			titleText = (TextView) titlebar.findViewById(R.id.titleText);
			titleBtnRight = (Button) titlebar.findViewById(R.id.titleBtnRight);
			titleBtnRightNewMessage = (ImageView) titlebar.findViewById(R.id.titleRightNewMessage);
			progressBar = (ProgressBar) titlebar.findViewById(R.id.progressBar);
			searchView = (StyleSearchView) titlebar.findViewById(R.id.searchView);
			titleContainer = (LinearLayout) titlebar.findViewById(R.id.titleTextContainer);
			leftRegionComponent = (LeftRegionComponent) titlebar
					.findViewById(R.id.leftRegionComponent);
		}

		// With an activity, the left region gets the default back action and the title starts as
		// the activity's own title. Without one, the left region is set with resource 0 and a null
		// listener, and the title text is left as the layout defines it.
		if (activity != null) {
			if (leftRegionComponent != null) {
				leftRegionComponent.setDefaultBack(activity);
			}
			setTitleText(activity.getTitle());
		} else {
			setTitleLeft(0, null);
		}
	}

	/**
	 * Same as passing a null activity, so setDefaultBack later hands a null activity to the left
	 * region.
	 */
	public TitleController(View titlebar) {
		this(null, titlebar);
	}

	public Activity getActivity() {
		return activity;
	}

	public void setTitleRight(int imgRes, View.OnClickListener listener) {
		if (titleBtnRight != null) {
			// Resource 0 removes every compound drawable. Any other id is placed as the right-hand
			// drawable at its intrinsic size.
			if (imgRes == 0) {
                titleBtnRight.setCompoundDrawablesWithIntrinsicBounds(null,
                        null, null, null);
            } else {
                titleBtnRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, imgRes, 0);
            }

			// The listener is replaced on every call, so passing null removes an earlier one.
			titleBtnRight.setOnClickListener(listener);
		}
	}

    public void showTitleBtnRightNewMessage(Boolean flag) {
        if (titleBtnRightNewMessage != null) {
            if (flag) {
                titleBtnRightNewMessage.setVisibility(View.VISIBLE);
            } else {
                titleBtnRightNewMessage.setVisibility(View.GONE);
            }
        }

    }

	public void setTitleRight(String str, View.OnClickListener listener) {
		if (titleBtnRight != null) {
			titleBtnRight.setText(str);
			titleBtnRight.setOnClickListener(listener);
		}
	}

	public void setTitleLeft(int imgRes, View.OnClickListener listener) {
		if (leftRegionComponent != null) {
			leftRegionComponent.setTitleLeft(imgRes, listener);
		}
	}

	public void setTitleLeft(String str, View.OnClickListener listener) {
		if (leftRegionComponent != null) {
			leftRegionComponent.setTitleLeft(str, listener);
		}
	}

	public void setDefaultBack() {
		if (leftRegionComponent != null) {
			leftRegionComponent.setDefaultBack(activity);
		}
	}

	public void setTitleLeftWithRightDrawable(Location loc,
			View.OnClickListener listener) {
		if (leftRegionComponent != null) {
			leftRegionComponent.setTitleLeftWithRightDrawable(loc, listener);
		}
	}

	public void setTitleText(CharSequence text) {
		if (titleText != null && titleContainer != null) {
			// Hiding the search view first keeps only one of title and search visible in the
			// centre.
			if (searchView != null) {
				searchView.setVisibility(View.GONE);
			}
			titleContainer.setVisibility(View.VISIBLE);
			titleText.setText(text);
		}
	}

	/**
	 * @param progress
	 *            0~99 shows the progress bar, 100 or more hides it
	 */
	public void setProgress(int progress) {
		if (progressBar != null) {
			// Any value below 100, negatives included, shows the bar. The bar's progress is only
			// updated in this branch, so it keeps its last value while hidden.
			if (progress < 100) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(progress);
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	public void setHintVisibility(boolean visible) {
		if (leftRegionComponent != null) {
			leftRegionComponent.setHintVisibility(visible);
		}
	}

	public void setSearchView(OnSearchListener listener) {

		// Nothing changes unless all three views exist. The full search hides both the title and
		// the right button, and it lets the search view handle the search box's input itself.
		if (searchView != null && titleContainer != null && titleBtnRight != null) {
			titleContainer.setVisibility(View.GONE);
      titleBtnRight.setVisibility(View.GONE);
			searchView.setSimplifiedStyle(false);
			searchView.setHandleSearchBoxInputEvent(true);
			searchView.setVisibility(View.VISIBLE);
			searchView.setOnSearchListener(listener);
		}
	}

	public void setFakeSearchView(OnSearchListener listener) {

		// This needs the same three views as setSearchView, but the right button is made visible
		// here instead of hidden.
		if (searchView != null && titleContainer != null && titleBtnRight != null) {
			titleContainer.setVisibility(View.GONE);
      titleBtnRight.setVisibility(View.VISIBLE);
      DisplayMetrics dm = searchView.getResources().getDisplayMetrics();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      // applyDimension scales dp by the screen density, and the cast truncates. At density 2 the
      // margins become 180 px on the left and 128 px on the right.
      params.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, dm),
                        0,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, dm),
                        0);
			searchView.setLayoutParams(params);
			searchView.setSimplifiedStyle(true);
			// Unlike the full search, input events in the box are not handled by the view, and the
			// simplified style is used.
			searchView.setHandleSearchBoxInputEvent(false);
			searchView.setVisibility(View.VISIBLE);
			searchView.setOnSearchListener(listener);
		}
	}

	public void clearFocus() {
		if (searchView != null) {
			searchView.clearFocus();
		}
	}

	public void requestSearchViewFocus() {
		if (searchView != null) {
			searchView.requestSearchViewFocus();
		}
	}

}
