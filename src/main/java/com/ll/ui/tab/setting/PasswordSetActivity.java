/*
 * Screen for setting a password on the account given by mobile, which is shown in a disabled
 * field. On submit the two password fields are validated, and the new password is posted with the
 * mobile to the user reset endpoint. Success opens dialog 2; confirming or cancelling that dialog
 * returns RESULT_OK and closes the screen. No login follows, and request failures are left to
 * BaseListener.
 */
package com.ll.ui.tab.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.ll.R;
import com.ll.ui.frameworks.BaseActivity;
import com.octo.android.robospice.SpiceManager;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.BaseResponse;

import java.util.HashMap;

public class PasswordSetActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Account whose password is set. It is taken from the intent, kept in instance state and sent
     * with the new password.
     */
    private String mobile;

    private EditText editTextMobile;
    private EditText editTextPassword;
    private EditText editTextPasswordAgain;

    public static void actionPasswordSetForResult(Activity activity, String mobile, int requestCode) {
        Intent intent = new Intent(activity, PasswordSetActivity.class);
        intent.putExtra("mobile", mobile);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("mobile", mobile);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mobile = getIntent().getStringExtra("mobile");
        setContentView(R.layout.ll_set_password_activity);

        findViews();
        // Restoring before the null check lets a mobile saved in instance state stand in when the
        // intent carries none.
        restoreState(savedInstanceState);
        if (mobile == null) {
            finish();
        } else {
            editTextMobile.setText(mobile);
            // Shown but disabled, so the request always uses the mobile from the intent or from
            // saved state.
            editTextMobile.setEnabled(false);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        restoreState(savedInstanceState);
    }

    /**
     * Only a non-null saved mobile overwrites the field; a missing key keeps the intent value.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.getString("mobile") != null) {
                mobile = savedInstanceState.getString("mobile");
            }
        }
    }

    private void findViews() {
        editTextMobile = findView(R.id.editTextMobile);
        editTextPassword = findView(R.id.editTextPassword);
        editTextPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Acts only when the field already has focus; gaining focus is handled by the
                // delayed scroll in the focus listener below.
                if (editTextPassword.hasFocus()) {
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            ScrollView root = findView(R.id.root);
                            if (root != null) {
                                // Scrolls to the root's right and bottom edges to bring the lower
                                // part of the form into view; a missing root view is skipped.
                                root.smoothScrollTo(root.getRight(), root.getBottom());
                            }
                        }
                    });
                }
            }
        });
        editTextPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if (hasFocus) {
                    // Scrolls 300 ms after focus is gained instead of immediately, so it measures
                    // the layout after the focus change.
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
        editTextPasswordAgain = findView(R.id.editTextPasswordAgain);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Applied after super so the slide-down exit animation, with no enter animation, covers
        // the finishing activity.
        overridePendingTransition(0, R.anim.slide_out_down);
    }

    @Override
    public void onClick(View v) {
        // The title's left button acts as back and the submit button runs performNext; other ids
        // are ignored.
        switch (v.getId()) {
            case R.id.titleBtnLeft:
                onBackPressed();
                break;
            case R.id.buttonSubmit:
                performNext();
                break;
            default:
                break;
        }
    }

    private void performNext() {
        if (!verifyPassword()) {
            return;
        }
        String password = String.valueOf(editTextPassword.getText());
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("mobile", mobile);
        param.put("password", password);
        // Success only shows the confirmation dialog; the result is set when that dialog is
        // closed.
        getSpiceManager().execute(new SimpleRequest("/user/reset_password", param, BaseResponse.class), new BaseListener<BaseResponse>() {
            @Override
            protected void onSuccess(BaseResponse baseResponse) {
                // Id 2 matches the single case built in onCreateDialog.
                showDialogSafely(2);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(final int id, Bundle args) {
        Dialog dialog;
        switch (id) {
            case 2:
                dialog = new AlertDialog.Builder(this)
                        .setMessage("密码设置成功")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(Activity.RESULT_OK);
                                PasswordSetActivity.this.finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                setResult(Activity.RESULT_OK);
                                PasswordSetActivity.this.finish();
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }

    /**
     * Same order as the reset screen: empty, then fewer than 6 characters, then a mismatch with
     * the confirmation. For example, 123456 against 12345 fails only on the match.
     */
    private boolean verifyPassword() {
        String password = String.valueOf(editTextPassword.getText());
        String passwordAgain = String.valueOf(editTextPasswordAgain.getText());
        if (TextUtils.isEmpty(password)) {
            toast("请输入新密码");
            return false;
        }
        if (password.length() < 6) {
            toast("密码应不小于6位，请重试");
            return false;
        }
        if (!password.equals(passwordAgain)) {
            toast("确认密码不一致，请重试");
            return false;
        }

        return true;
    }

    @Override
    public SpiceManager getSpiceManager() {
        return super.getSpiceManager();
    }
}
