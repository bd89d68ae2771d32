/*
 * Binds ImageFlowController's container and upload button from a source by id and routes the
 * button's click to performUpload; reset nulls both fields again.
 */
package com.ll.ui.controllers;

import android.view.View;

import butterknife.ButterKnife;

import com.ll.R;

import org.apmem.tools.layouts.FlowLayout;

public class ImageFlowController$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.ll.ui.controllers.ImageFlowController target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imageFlowContainer, "field 'imageContainer'");
    // The container must be a FlowLayout; the upload button is kept as a plain View.
    target.imageContainer = (FlowLayout) view;
    view = finder.findRequiredView(source, R.id.imageButtonUpload, "field 'imageButtonUpload' and method 'performUpload'");
    target.imageButtonUpload = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view) {
          target.performUpload();
        }
      });
  }

  public static void reset(com.ll.ui.controllers.ImageFlowController target) {
    target.imageContainer = null;
    target.imageButtonUpload = null;
  }
}
