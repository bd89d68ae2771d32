/*
 * Binds the five annotated widgets of PasswordResetActivity to views found through the given
 * ButterKnife finder, and clears them again. ButterKnife.inject runs inject after the layout is
 * set, so every id below must exist in whichever layout the activity chose.
 */
package com.ll.ui.tab.setting;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.ll.R;

public class PasswordResetActivity$$ViewInjector {
  /**
   * Each lookup uses findRequiredView, whose description string names the field in the error
   * raised when the id is missing. The found view is then cast to the field's declared widget
   * type.
   */
  public static void inject(ButterKnife.Finder finder, final com.ll.ui.tab.setting.PasswordResetActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.editTextPassword, "field 'editTextPassword'");
    target.editTextPassword = (EditText) view;
    view = finder.findRequiredView(source, R.id.editTextPasswordAgain, "field 'editTextPasswordAgain'");
    target.editTextPasswordAgain = (EditText) view;
    view = finder.findRequiredView(source, R.id.editTextPasswordOldContainer, "field 'editTextPasswordOldContainer'");
    target.editTextPasswordOldContainer = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.editTextPasswordOld, "field 'editTextPasswordOld'");
    target.editTextPasswordOld = (EditText) view;
    view = finder.findRequiredView(source, R.id.buttonSubmit, "field 'buttonSubmit'");
    target.buttonSubmit = (Button) view;
  }

  /**
   * Nulls every bound field so the activity keeps no widget references after unbinding.
   */
  public static void reset(com.ll.ui.tab.setting.PasswordResetActivity target) {
    target.editTextPassword = null;
    target.editTextPasswordAgain = null;
    target.editTextPasswordOldContainer = null;
    target.editTextPasswordOld = null;
    target.buttonSubmit = null;
  }
}
