/*
 * Screen for either changing a known password or resetting one, chosen by the launcher. Both
 * starters pass the account's mobile, but only the change starter adds the flag that picks the
 * change layout, shows the old-password row and requires the old password. On submit, performNext
 * validates input, posts the new password to the enterprise or personal reset endpoint according
 * to the stored client type, then logs in again with the new password. A successful login stores
 * the returned user (and company for enterprise), posts a sticky LoginActivity.LoginEvent, returns
 * RESULT_OK and closes.
 */
package com.ll.ui.tab.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.ll.R;
import com.ll.ui.LoginActivity;
import com.ll.ui.controllers.SpiceManagerProvider;
import com.ll.ui.enterprise.ClientType;
import com.ll.ui.frameworks.BaseActivity;
import com.octo.android.robospice.SpiceManager;
import com.soldavio.request.BaseListener;
import com.soldavio.request.BusinessLoginRequest;
import com.soldavio.request.LoginRequest;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.BaseResponse;
import com.soldavio.response.BusinessUserResponse;
import com.soldavio.response.UserResponse;
import com.soldavio.storage.UserStorage;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import roboguice.util.temp.Strings;

public class PasswordResetActivity extends BaseActivity implements View.OnClickListener, SpiceManagerProvider {
    /**
     * Account identifier for the reset request and the re-login, sent as username for enterprise
     * clients and as mobile otherwise; saved and restored across instance state.
     */
    private String mobile;
    /**
     * True only when launched through actionPasswordChangeForResult. It picks the layout, the
     * old-password check and the title-bar submit button.
     */
    private boolean changingPassword;

    @InjectView(R.id.editTextPassword)
    EditText editTextPassword;
    @InjectView(R.id.editTextPasswordAgain)
    EditText editTextPasswordAgain;
    @InjectView(R.id.editTextPasswordOldContainer)
    LinearLayout editTextPasswordOldContainer;
    @InjectView(R.id.editTextPasswordOld)
    EditText editTextPasswordOld;
    @InjectView(R.id.buttonSubmit)
    Button buttonSubmit;

    /**
     * Starts the change flow: the change extra makes onCreate set changingPassword. The caller
     * gets RESULT_OK only after a successful reset and re-login.
     */
    public static void actionPasswordChangeForResult(Activity activity, String mobile, int requestCode) {
        Intent intent = new Intent(activity, PasswordResetActivity.class);
        intent.putExtra("mobile", mobile);
        intent.putExtra("change", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts the reset flow. Without the change extra, changingPassword keeps its default of false
     * and no old password is asked for.
     */
    public static void actionPasswordResetForResult(Activity activity, String mobile, int requestCode) {
        Intent intent = new Intent(activity, PasswordResetActivity.class);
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
        // The default is the field's current value, which is false on a new instance, so only an
        // explicit change extra turns the change flow on.
        changingPassword = getIntent().getBooleanExtra("change", changingPassword);
        // This check reads only the intent extra. A value saved in instance state is applied later
        // by restoreState and cannot prevent this finish.
        if (mobile == null) {
            finish();
            return;
        }
        // Both layouts must contain all five injected ids, because the injector requires each one
        // regardless of mode.
        setContentView(changingPassword ? R.layout.ll_change_password_activity : R.layout.ll_reset_password_activity);
        ButterKnife.inject(this);

        configViews();
        // In change mode the title bar's right button becomes the submit control and the in-form
        // button is hidden; onClick sends both to performNext.
        if (changingPassword) {
            getTitleController().setTitleRight("完成", this);
            buttonSubmit.setVisibility(View.GONE);
        }
        // A mobile saved in instance state, if present, replaces the one taken from the intent.
        restoreState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        restoreState(savedInstanceState);
    }

    /**
     * Only a non-null saved mobile overwrites the field, so a missing key leaves the intent value
     * in place.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.getString("mobile") != null) {
                mobile = savedInstanceState.getString("mobile");
            }
        }
    }

    private void configViews() {
        // Acts only when the field already has focus, which covers taps after the first one;
        // gaining focus is handled by the listener below.
        editTextPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (editTextPassword.hasFocus()) {
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            ScrollView root = findView(R.id.root);
                            if (root != null) {
                                // Scrolling to the root's right and bottom edges brings the lower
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
                    // The scroll is posted 300 ms after focus is gained, not at once, so it runs
                    // on the layout as it stands after the focus change.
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

        // The old-password row is visible only in change mode, matching the old-password check in
        // performNext.
        editTextPasswordOldContainer.setVisibility(changingPassword ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Called after super so the slide-down exit animation, with no enter animation, applies to
        // the finishing activity.
        overridePendingTransition(0, R.anim.slide_out_down);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleBtnLeft:
                onBackPressed();
                break;
            case R.id.buttonSubmit:
                performNext();
                break;
            case R.id.titleBtnRight:
                performNext();
                break;
            default:
                break;
        }
    }

    /**
     * In change mode the old password is checked first, then the new one. A failed check has
     * already shown a toast and stops here.
     */
    private void performNext() {
        if (changingPassword && !verifyPasswordOld()) {
            return;
        }
        if (!verifyPassword()) {
            return;
        }
        final String password = String.valueOf(editTextPassword.getText());
        HashMap<String, String> param = new HashMap<String, String>();
        // Enterprise accounts reset through the company endpoint keyed by username and show a
        // toast on success. Other accounts use the user endpoint keyed by mobile and show no
        // toast.
        if (UserStorage.get().getClientType() == ClientType.ENTERPRISE) {
            param.clear();
            param.put("username", mobile);
            param.put("password", password);
            getSpiceManager().execute(new SimpleRequest("/company/reset_password", param, BaseResponse.class), new BaseListener<BaseResponse>() {
                @Override
                protected void onSuccess(BaseResponse baseResponse) {
                    super.onSuccess(baseResponse);
                    toast("修改成功");
                    // Re-login uses the new password just sent. The activity returns RESULT_OK and
                    // finishes only inside this success callback.
                    getSpiceManager().execute(new BusinessLoginRequest(mobile, password), new BaseListener<BusinessUserResponse>() {
                        @Override
                        protected void onSuccess(BusinessUserResponse businessUserResponse) {
                            UserStorage.get().saveBusinessUser(businessUserResponse.user);
                            UserStorage.get().saveCompany(businessUserResponse.company);
                            // Posted sticky so subscribers that register after this point still
                            // receive the login event.
                            EventBus.getDefault().postSticky(new LoginActivity.LoginEvent());
                            setResult(Activity.RESULT_OK);
                            PasswordResetActivity.this.finish();
                        }
                    });
                }

                @Override
                public void onFail(String errorMessage) {
                    super.onFail(errorMessage);
                    toast(errorMessage);
                }
            });
        } else {
            param.clear();
            param.put("mobile", mobile);
            param.put("password", password);
            getSpiceManager().execute(new SimpleRequest("/user/reset_password", param, BaseResponse.class), new BaseListener<BaseResponse>() {
                @Override
                protected void onSuccess(BaseResponse baseResponse) {
                    getSpiceManager().execute(new LoginRequest(mobile, password), new BaseListener<UserResponse>() {
                        @Override
                        protected void onSuccess(UserResponse userResponse) {
                            UserStorage.get().saveUser(userResponse.user);
                            EventBus.getDefault().postSticky(new LoginActivity.LoginEvent());
                            setResult(Activity.RESULT_OK);
                            PasswordResetActivity.this.finish();
                        }
                    });
                }
            });
        }
    }

    /**
     * Compares the MD5 of the typed old password with the password stored for the current business
     * or personal user. An empty field or a mismatch shows a toast and returns false.
     */
    private boolean verifyPasswordOld() {
        String passwordOld = editTextPasswordOld.getText() == null ? null : editTextPasswordOld.getText().toString();
        if (TextUtils.isEmpty(passwordOld)) {
            toast("请输入旧密码");
            return false;
        }
        if (UserStorage.get().getClientType() == ClientType.ENTERPRISE) {
            if (!Strings.equals(Strings.md5(passwordOld), UserStorage.get().loadBusinessUser().password)) {
                toast("请输入正确的旧密码");
                return false;
            }
        } else {
            if (!Strings.equals(Strings.md5(passwordOld), UserStorage.get().loadUser().password)) {
                toast("请输入正确的旧密码");
                return false;
            }
        }

        return true;
    }

    /**
     * Checks in order: not empty, at least 6 characters, then equal to the confirmation. For
     * example, abc12 fails on length, while abc123 with confirmation abc124 fails on the match.
     */
    private boolean verifyPassword() {
        String password = String.valueOf(editTextPassword.getText());
        String passwordAgain = String.valueOf(editTextPasswordAgain.getText());
        if (TextUtils.isEmpty(password)) {
            toast("请输入新密码");
            return false;
        }
        if (password.length() < 6) {
            toast("新密码应不小于6位，请重新输入");
            return false;
        }
        if (!password.equals(passwordAgain)) {
            toast("确认密码不一致，请重新输入");
            return false;
        }

        return true;
    }

    @Override
    public SpiceManager getSpiceManager() {
        return super.getSpiceManager();
    }
}
