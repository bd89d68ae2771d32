/*
 * Binds IdentityActivity's two buttons by view id and routes both buttons' clicks to the
 * activity's onClick; reset clears the bound fields.
 */
package com.ll.ui;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.ll.R;

public class IdentityActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.ll.ui.IdentityActivity target, Object source) {
    View view;
    // findRequiredView requires the view to be present; the description names the field and method
    // for its error message.
    view = finder.findRequiredView(source, R.id.personal, "field 'personal' and method 'onClick'");
    target.personal = (Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(android.view.View p0) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.business, "field 'business' and method 'onClick'");
    target.business = (Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(android.view.View p0) {
          target.onClick(p0);
        }
      });
  }

  /**
   * Nulls both button fields so the activity no longer holds the views.
   */
  public static void reset(com.ll.ui.IdentityActivity target) {
    target.personal = null;
    target.business = null;
  }
}
