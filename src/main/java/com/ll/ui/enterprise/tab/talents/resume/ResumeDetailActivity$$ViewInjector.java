/*
 * Binds ResumeDetailActivity's views once its layout is set. inject finds the scrollView field and
 * six action buttons through the Butter Knife Finder on source, and routes every button click to
 * the activity's single onClick(View), which must tell the buttons apart by the view it receives.
 * findRequiredView fails when an id is absent, so every listed id must exist in the inflated
 * layout. reset clears the scrollView reference.
 */
package com.ll.ui.enterprise.tab.talents.resume;

import android.view.View;
import android.widget.ScrollView;

import butterknife.ButterKnife;

import com.ll.R;

// Generated code from Butter Knife. Do not modify!
public class ResumeDetailActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ResumeDetailActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.scrollView, "field 'scrollView'");
    // Assigned directly, so scrollView must be at least package-visible in ResumeDetailActivity.
    target.scrollView = (ScrollView) view;
    // This and the following five listeners pass the clicked view to the same target.onClick for
    // reject, accept, dial, notify-interview, send and delete.
    view = finder.findRequiredView(source, R.id.btn_reject_resume, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_accept_resume, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_dial_phone, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_notify_interview, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_send_ganlan, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_delete, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  /**
   * Only the field reference is cleared; the click listeners stay attached to their views.
   */
  public static void reset(ResumeDetailActivity target) {
    target.scrollView = null;
  }
}
