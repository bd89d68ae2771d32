/*
 * ButterKnife view injector for WorkPositionFragment. inject finds five required views in source
 * and gives each a click listener that hands the clicked view to target.onClickSubTab, so that
 * method must tell them apart by view id. reset has nothing to undo because no fields are bound.
 */
package com.ll.ui.tab.work;

import android.view.View;

import butterknife.ButterKnife;

import com.ll.R;

public class WorkPositionFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.ll.ui.tab.work.WorkPositionFragment target, Object source) {
    View view;
    // findRequiredView fails if the id is missing from source; the string only names the binding
    // in that error.
    view = finder.findRequiredView(source, R.id.textViewCriteriaDegree, "method 'onClickSubTab'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
          android.view.View p0
        ) {
          target.onClickSubTab(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.textViewCriteriaSalary, "method 'onClickSubTab'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
          android.view.View p0
        ) {
          target.onClickSubTab(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.textViewCriteriaRegion, "method 'onClickSubTab'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
          android.view.View p0
        ) {
          target.onClickSubTab(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.textViewCriteriaExperience, "method 'onClickSubTab'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
          android.view.View p0
        ) {
          target.onClickSubTab(p0);
        }
      });
    // The title bar's right button goes to the same sub-tab handler as the four criteria views.
    view = finder.findRequiredView(source, R.id.titleBtnRight, "method 'onClickSubTab'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
          android.view.View p0
        ) {
          target.onClickSubTab(p0);
        }
      });
  }
  public static void reset(com.ll.ui.tab.work.WorkPositionFragment target) {
  }
}
