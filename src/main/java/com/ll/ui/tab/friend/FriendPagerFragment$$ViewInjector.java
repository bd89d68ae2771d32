/*
 * Binds the fragment's view fields and message click handler from a root view. inject looks up
 * three required views by id, casts them into the target's fields, then makes a click on the
 * message text view call onClickMessage. reset nulls those three fields again but leaves the click
 * listener on the view.
 */
package com.ll.ui.tab.friend;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.ll.R;
import com.ll.ui.views.WeightedTabPageIndicator;
import com.ll.ui.views.WeightedUnderlinePageIndicator;

// Generated code from Butter Knife. Do not modify!
public class FriendPagerFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final FriendPagerFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.viewPager, "field 'viewPager'");
    target.viewPager = (ViewPager) view;
    view = finder.findRequiredView(source, R.id.viewPagerIndicator, "field 'viewPagerIndicator'");
    target.viewPagerIndicator = (WeightedTabPageIndicator) view;
    view = finder.findRequiredView(source, R.id.viewPagerIndicatorUnderLine, "field 'viewPagerIndicatorUnderLine'");
    target.viewPagerIndicatorUnderLine = (WeightedUnderlinePageIndicator) view;
    // The message view is looked up only to attach a listener, so no field holds it and reset has
    // nothing to clear for it.
    view = finder.findRequiredView(source, R.id.textViewMessage, "method 'onClickMessage'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickMessage();
        }
      });
  }

  public static void reset(FriendPagerFragment target) {
    target.viewPager = null;
    target.viewPagerIndicator = null;
    target.viewPagerIndicatorUnderLine = null;
  }
}
