/*
 * Binds views for UserDetailEditActivity: inject looks up the required R.id.scrollView view in the
 * source and stores it in the target's scrollView field, and reset clears that field.
 */
package com.ll.ui.tab.setting.profile;

import android.view.View;
import android.widget.ScrollView;

import butterknife.ButterKnife;

import com.ll.R;

public class UserDetailEditActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.ll.ui.tab.setting.profile.UserDetailEditActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.scrollView, "field 'scrollView'");
    target.scrollView = (ScrollView) view;
  }

  public static void reset(com.ll.ui.tab.setting.profile.UserDetailEditActivity target) {
    target.scrollView = null;
  }
}
