/*
 * Binds PhoneVerifyController's captcha input and fetch label to their layout ids, and clears them
 * again.
 */
package com.ll.ui.controllers;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ll.R;

// Generated code from Butter Knife. Do not modify!
public class PhoneVerifyController$$ViewInjector {
    /**
     * Both lookups are required, so a layout without either id fails here rather than leaving a
     * field null.
     */
    public static void inject(ButterKnife.Finder finder, final com.ll.ui.controllers.PhoneVerifyController target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.editTextCaptcha, "field 'editTextCaptcha'");
        target.editTextCaptcha = (EditText) view;
        view = finder.findRequiredView(source, R.id.textViewFetchCaptcha, "field 'textViewFetchCaptcha'");
        target.textViewFetchCaptcha = (TextView) view;
    }

    /**
     * Drops the references so the controller no longer holds the views.
     */
    public static void reset(com.ll.ui.controllers.PhoneVerifyController target) {
        target.editTextCaptcha = null;
        target.textViewFetchCaptcha = null;
    }
}
