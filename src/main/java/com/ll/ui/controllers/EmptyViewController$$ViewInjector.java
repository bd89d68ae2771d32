/*
 * Binds EmptyViewController's annotated fields to views found under a source by id, and undoes
 * that binding. inject looks up the title, subtitle, button and icon views, casts each to its
 * field's type and wires the button's click to onClickButton. reset nulls the same four fields so
 * the controller stops holding those views.
 */
package com.ll.ui.controllers;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ll.R;

public class EmptyViewController$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.ll.ui.controllers.EmptyViewController target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.textViewTitle, "field 'textViewTitle'");
    target.textViewTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.textViewSubTitle, "field 'textViewSubTitle'");
    target.textViewSubTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.button, "field 'button' and method 'onClickButton'");
    target.button = (Button) view;
    // Clicks reach target.onClickButton until the controller's own setOnClickListener replaces
    // this listener.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view) {
          target.onClickButton();
        }
      });
    view = finder.findRequiredView(source, R.id.imageView, "field 'icon'");
    target.icon = (ImageView) view;
  }

  public static void reset(com.ll.ui.controllers.EmptyViewController target) {
    target.textViewTitle = null;
    target.textViewSubTitle = null;
    target.button = null;
    target.icon = null;
  }
}
