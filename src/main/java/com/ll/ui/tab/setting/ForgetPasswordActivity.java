/*
 * Collects a phone number and an SMS captcha as the first step of password recovery, then starts
 * PasswordResetActivity for the second step. The number arrives as an intent extra from
 * actionForgetPasswordForResult, is kept in the mobile field, saved along with the controller's
 * state, and put back into the input by restoreState. PhoneVerifyController sends and checks the
 * captcha using this activity's SpiceManager, which it reaches through SpiceManagerProvider. When
 * the reset step returns RESULT_OK, this screen returns RESULT_OK to its own caller and closes.
 */
package com.ll.ui.tab.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.ll.R;
import com.ll.ui.controllers.PhoneVerifyController;
import com.ll.ui.controllers.SpiceManagerProvider;
import com.ll.ui.frameworks.BaseActivity;
import com.octo.android.robospice.SpiceManager;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener, SpiceManagerProvider {

	private static final int REQ_PHASE_2 = 1;
	private EditText editTextUsername;
	private String mobile;
	PhoneVerifyController phoneVerifyController;

	/**
	 * Opens the screen with the given username filled in as the phone number; the caller gets
	 * RESULT_OK under req only when the reset finishes.
	 */
	public static void actionForgetPasswordForResult(Activity activity, String username, int req) {
		Intent intent = new Intent(activity, ForgetPasswordActivity.class);
		intent.putExtra("mobile", username);
		activity.startActivityForResult(intent, req);
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		phoneVerifyController.onSaveInstanceState(outState);
		outState.putString("mobile", mobile);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mobile = getIntent().getStringExtra("mobile");
		setContentView(R.layout.ll_forget_password_activity);
		// Created before findViews because both the text watcher and restoreState use it.
		phoneVerifyController = new PhoneVerifyController(this, this);
		findViews();
		// Runs even with no saved state, which is what copies the intent's number into the input
		// on first launch.
		restoreState(savedInstanceState);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);
	}

	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// A saved number replaces the intent value only when one was saved; otherwise the
			// intent value is kept.
			if (savedInstanceState.getString("mobile") != null) {
				mobile = savedInstanceState.getString("mobile");
			}
		}
		editTextUsername.setText(mobile);
		// After the text is set, so that the text watcher does not discard the restored code.
		if (savedInstanceState != null) {
			phoneVerifyController.restoreState(savedInstanceState);
		}
	}

	private void findViews() {
		editTextUsername = findView(R.id.editTextUsername);
		editTextUsername.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (editTextUsername.hasFocus()) {
					// Scrolls the root ScrollView to its bottom edge once the queued view work has
					// run; the focus path below waits 300 ms instead.
					v.post(new Runnable() {
						@Override public void run() {
							ScrollView root = findView(R.id.root);
							if (root != null) {
								root.smoothScrollTo(root.getRight(), root.getBottom());
							}
						}
					});

				}
			}
		});
		editTextUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					v.postDelayed(new Runnable() {
						@Override public void run() {
							ScrollView root = findView(R.id.root);
							if (root != null) {
								root.smoothScrollTo(root.getRight(), root.getBottom());
							}
						}
					}, 300L);
				}
			}
		});
		editTextUsername.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Editing the number after a code was sent discards that code: the previous code,
				// the stored mobile and the captcha are all cleared, so a new code must be
				// requested for the new number.
				if (phoneVerifyController.getPreviousVerifyCode() != null) {
					phoneVerifyController.setPreviousVerifyCode(null);
					mobile = null;
					phoneVerifyController.clearCaptcha();
				}
			}

			@Override public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.slide_out_down);
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.textViewFetchCaptcha: {
				phoneVerifyController.performSendVerification(retrieveText(editTextUsername));
			}
			break;

			case R.id.titleBtnLeft: {
				onBackPressed();
			}
			break;

			case R.id.imageButtonNext: {
				performNext();
			}
			break;
		}
	}

	private void performNext() {
		mobile = retrieveText(editTextUsername);
		// The captcha is checked first; the phone check runs only if it passes, and it shows a
		// toast only when the number is empty.
		if (verifyCaptcha() && verifyPhone(mobile)) {
			PasswordResetActivity.actionPasswordResetForResult(this, mobile, REQ_PHASE_2);
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQ_PHASE_2: {
				// Any other result from the reset step leaves the user on this screen to try
				// again.
				if (resultCode == Activity.RESULT_OK) {
					setResult(Activity.RESULT_OK);
					finish();
				}
			}
			break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	private boolean verifyCaptcha() {
		return phoneVerifyController.verifyCaptcha();
	}

	private boolean verifyPhone(String phoneNumber) {
		boolean pass = false;
		if (isEmptyString(phoneNumber)) {
			toast("请输入手机号码");
		} else {
			pass = true;
		}
		return pass;
	}

	/**
	 * Exposes the base activity's SpiceManager through SpiceManagerProvider, which
	 * PhoneVerifyController uses for its requests.
	 */
	@Override public SpiceManager getSpiceManager() {
		return super.getSpiceManager();
	}
}
