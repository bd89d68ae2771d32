/*
 * Binds the activity's scrollView: inject finds R.id.scrollView in the source through the finder
 * and fails if the view is absent, while reset sets the field back to null.
 */
package com.ll.ui.enterprise;

import android.view.View;
import android.widget.ScrollView;

import butterknife.ButterKnife;

import com.ll.R;

public class CompanyDetailEditActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.ll.ui.enterprise.CompanyDetailEditActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.scrollView, "field 'scrollView'");
    target.scrollView = (ScrollView) view;
  }

  public static void reset(com.ll.ui.enterprise.CompanyDetailEditActivity target) {
    target.scrollView = null;
  }
}
