/*
 * Screen for changing the account's mobile number, gated by a captcha handled by
 * PhoneVerifyController and by the current password. onCreate builds the controller, passing this
 * activity both as host and as its SpiceManagerProvider, and findViews wires the inputs. Confirm
 * runs the captcha, phone and password checks in that order. Only if all three pass does it send a
 * ModifyAccountRequest through the activity's SpiceManager; on success it stores the new mobile as
 * the business user's username, toasts and finishes.
 * Editing the number after a code was obtained discards that code, so it cannot confirm a
 * different number.
 */
package com.ll.ui.enterprise.tab.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.ll.R;
import com.ll.model.BusinessUser;
import com.ll.ui.controllers.PhoneVerifyController;
import com.ll.ui.controllers.SpiceManagerProvider;
import com.ll.ui.frameworks.BaseActivity;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.request.BaseListener;
import com.soldavio.request.ModifyAccountRequest;
import com.soldavio.response.BaseResponse;
import com.soldavio.storage.UserStorage;

public class ModifyAccountActivity extends BaseActivity implements View.OnClickListener, SpiceManagerProvider {

    /**
     * Request code handled in onActivityResult; an OK result for it is passed on to this
     * activity's own caller.
     */
    private static final int REQ_PHASE_2 = 1;

    private EditText editTextUsername;
    private EditText editTextCurrentPassword;
    private Button confirm;
    PhoneVerifyController phoneVerifyController;

    /**
     * Filled from the input on each confirm and cleared when the number is edited after a code was
     * fetched.
     */
    private String mobile;
    private String password;


    public static void actionModifyAccountForResult(Activity srcActivity, int requestCode) {
        // Started for a result so the caller can receive the RESULT_OK forwarded by
        // onActivityResult below.
        Intent intent = new Intent(srcActivity, ModifyAccountActivity.class);
        srcActivity.startActivityForResult(intent, requestCode);
    }

//region Android Overrides
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The controller saves its own state into the same bundle; it always exists here because
        // onCreate creates it first.
        phoneVerifyController.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_account);
        // Must be created before findViews, because the text watcher installed there calls into
        // it.
        phoneVerifyController = new PhoneVerifyController(this, this);
        // the new number has no account yet: fetch the code as sign-up does
        phoneVerifyController.actionRegister = true;
        findViews();
    }

    private void findViews() {
        editTextUsername = findView(R.id.editTextUsername);
        editTextCurrentPassword = findView(R.id.editTextCurrentPassword);
        confirm = findView(R.id.buttonConfirm);

        editTextUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping an already focused field fires no focus change, so this click handler
                // repeats the scroll to the bottom. post defers it until the current event has
                // been handled.
                if (editTextUsername.hasFocus()) {
                    v.post(new Runnable() {
                        @Override
                        public void run() {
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
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Scrolls 300 ms after the field gains focus; the null check covers a layout
                    // without the root id.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ScrollView root = findView(R.id.root);
                            if (root != null) {
                                root.smoothScrollTo(root.getRight(), root.getBottom());
                            }
                        }
                    }, 300);
                }
            }
        });

        editTextUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit after a code was obtained clears the stored code, the cached mobile and
                // the captcha input.
                if (phoneVerifyController.getPreviousVerifyCode() != null) {
                    phoneVerifyController.setPreviousVerifyCode(null);
                    mobile = null;
                    phoneVerifyController.clearCaptcha();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        confirm.setOnClickListener(this);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_down);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textViewFetchCaptcha:
                // The typed number is passed on without any local check.
                phoneVerifyController.performSendVerification(retrieveText(editTextUsername));
                break;

            case R.id.buttonConfirm:
                confirm();
                break;

            case R.id.titleBtnLeft:
                onBackPressed();
                break;
        }
    }

    private void confirm() {
        // Inputs are re-read on every press; the checks below stop at the first failure.
        mobile = retrieveText(editTextUsername);
        password = retrieveText(editTextCurrentPassword);
        // Order is captcha, then a non-empty phone, then a non-empty password; the phone and
        // password checks show their own toast when they fail.
        if (!verifyCaptcha()) {

        } else if (!verifyPhone(mobile)) {
        } else if (verifyPassword(password)) {

            // Sends the new number together with the current password; onSuccess toasts and
            // closes, and onFinish toasts the response's errorMsg.
            getSpiceManager().execute(new ModifyAccountRequest(mobile, password), new BaseListener<BaseResponse>() {
                @Override
                protected void onSuccess(BaseResponse baseResponse) {
                    super.onSuccess(baseResponse);
                    BusinessUser user = UserStorage.get().loadBusinessUser();
                    user.username = mobile;
                    UserStorage.get().saveBusinessUser(user);
                    toast("修改成功");
                    finish();
                }

                @Override
                public void onFinish(BaseResponse baseResponse, SpiceException e) {
                    super.onFinish(baseResponse, e);
                    // no response after a network failure (onRequestFailure has told it)
                    if (baseResponse != null) toast(baseResponse.errorMsg);
                }
            });

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_PHASE_2: {
                // Only an OK result for REQ_PHASE_2 is acted on; this screen then closes with
                // RESULT_OK for its caller.
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
//endregion

//region Verify Logic

    /**
     * Checks that the captcha matches.
     */
    private boolean verifyCaptcha() {
      return phoneVerifyController.verifyCaptcha();
    }

    /**
     * Checks that a phone number was entered.
     */
    private boolean verifyPhone(String phoneNumber) {
        boolean result = false;
        // Only emptiness, as judged by isEmptyString, is rejected; the number's format is not
        // checked here.
        if (isEmptyString(phoneNumber)) toast("请输入手机号码");
        else {
            result = true;
        }
        return result;
    }

    /**
     * Checks that the current password was entered.
     */
    private boolean verifyPassword(String password) {
        boolean result = false;
        if (isEmptyString(password)) toast("请输入当前账号密码");
        else {
            result = true;
        }
        return result;
    }
//endregion

    @Override
    public SpiceManager getSpiceManager(){
        // Public override so this activity satisfies SpiceManagerProvider for
        // PhoneVerifyController while using BaseActivity's manager.
        return super.getSpiceManager();
    }
}
