/*
 * Binds the timeline pager fragment's view fields and tab click handlers from a layout source,
 * then clears them again. inject looks up four required views through the finder, casts each one
 * and stores it on the target. It routes clicks on the three tab labels to the target's
 * onTabClicked. reset nulls the same four fields.
 */
package com.ll.ui.tab.timeline;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ll.R;

public class TimelinePagerFragment$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final TimelinePagerFragment target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from source; the description string names the
    // field, and the method where there is one, in that error.
    view = finder.findRequiredView(source, R.id.viewPager, "field 'viewPager'");
    target.viewPager = (ViewPager) view;
    view = finder.findRequiredView(source, R.id.textViewTabHot, "field 'textViewTabHot' and method 'onTabClicked'");
    target.textViewTabHot = (TextView) view;
    // Each tab listener calls the same target.onTabClicked, which tells the tabs apart by the
    // clicked view's id.
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(
        View p0) {
        target.onTabClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.textViewTabLatest, "field 'textViewTabLatest' and method 'onTabClicked'");
    target.textViewTabLatest = (TextView) view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(
        View p0) {
        target.onTabClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.textViewTabMy, "field 'textViewTabMy' and method 'onTabClicked'");
    target.textViewTabMy = (TextView) view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(
        View p0) {
        target.onTabClicked(p0);
      }
    });
  }
  /**
   * Clears exactly the four fields that inject assigns.
   */
  public static void reset(TimelinePagerFragment target) {
    target.viewPager = null;
    target.textViewTabHot = null;
    target.textViewTabLatest = null;
    target.textViewTabMy = null;
  }
}
