/*
 * Binds LoginActivity's five view fields by resource id and can clear them again. inject looks
 * each view up through the finder as required, casts it to the field's type and assigns it; reset
 * nulls the same fields.
 */
package com.ll.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.ll.R;

public class LoginActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.ll.ui.LoginActivity target, Object source) {
    View view;
    // The description string names the field in the error raised when the id is absent from the
    // source.
    view = finder.findRequiredView(source, R.id.editTextUsername, "field 'editTextUsername'");
    target.editTextUsername = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.editTextPassword, "field 'editTextPassword'");
    target.editTextPassword = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.imageViewAvatar, "field 'imageViewAvatar'");
    target.imageViewAvatar = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.root, "field 'scrollView'");
    target.scrollView = (android.widget.ScrollView) view;
    view = finder.findRequiredView(source, R.id.changeIdentityHint, "field 'changeIdentityHint'");
    target.changeIdentityHint = (android.widget.TextView) view;
  }

  public static void reset(com.ll.ui.LoginActivity target) {
    target.editTextUsername = null;
    target.editTextPassword = null;
    target.imageViewAvatar = null;
    target.scrollView = null;
    target.changeIdentityHint = null;
  }
}
