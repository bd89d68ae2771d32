/*
 * Runs a phone verification step. It checks whether a number is registered, asks the server to
 * send a code, keeps the returned code and compares it with what the user types.
 * performSendVerification picks the endpoint by client type. Depending on actionRegister and the
 * answer, it logs an enterprise user in, shows a message, or sends RegisterPhoneRequest through
 * RegisterPhoneListener. A successful send stores the code and starts a 30 second countdown that
 * blocks new requests.
 */
package com.ll.ui.controllers;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.ll.R;
import com.ll.ui.enterprise.ClientType;
import com.ll.ui.frameworks.ActionBarAware;
import com.ll.ui.frameworks.BaseActivity;
import com.ll.ui.tab.TabActivity;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.request.BaseListener;
import com.soldavio.request.RegisterPhoneRequest;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.BusinessUserResponse;
import com.soldavio.response.RegisterPhoneResponse;
import com.soldavio.response.UserResponse;
import com.soldavio.storage.UserStorage;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class PhoneVerifyController {
    /**
     * False handles the number as a login and true as a registration. It is read when the
     * registration check answers.
     */
    public boolean actionRegister = false;
    @InjectView(R.id.editTextCaptcha)
    EditText editTextCaptcha;
    @InjectView(R.id.textViewFetchCaptcha)
    TextView textViewFetchCaptcha;
    private final Activity activity;
    private final SpiceManagerProvider spiceManagerProvider;
    /**
     * This is the code last returned by the server, and verifyCaptcha compares input against it.
     * Null means no code is held.
     */
    private String previousVerifyCode;
    /**
     * Seconds left before another code may be requested. Zero means requests are allowed.
     */
    private int countdown = 0;
    private Timer timer;
    ActionBarAware actionBarAware;
    private boolean phoneReigstered = true;

    public PhoneVerifyController(Activity activity, SpiceManagerProvider spiceManagerProvider) {
        this.activity = activity;
        if (activity instanceof ActionBarAware) {
            actionBarAware = (ActionBarAware) activity;
        }
        this.spiceManagerProvider = spiceManagerProvider;
        // This must come before the lines below, which use the injected label.
        ButterKnife.inject(this, activity);
        // The first matching state set wins. An enabled label is indigo, and the empty set makes
        // gray the fallback for the disabled label during the countdown.
        textViewFetchCaptcha.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{}},
                new int[]{activity.getResources().getColor(R.color.indigo), Color.GRAY}));
        stopCountDown();
    }

    public PhoneVerifyController(Activity activity, SpiceManagerProvider spiceManagerProvider, Bundle savedInstanceState) {
        this.activity = activity;
        if (activity instanceof ActionBarAware) {
            actionBarAware = (ActionBarAware) activity;
        }
        this.spiceManagerProvider = spiceManagerProvider;
        ButterKnife.inject(this, activity);
        textViewFetchCaptcha.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{}},
                new int[]{activity.getResources().getColor(R.color.indigo), Color.GRAY}));
        stopCountDown();
        // A bundle without this key yields false, not the field's initial true.
        if (savedInstanceState != null) {
            phoneReigstered = savedInstanceState.getBoolean("phoneReigstered", false);
        }
    }

    public void performSendVerification(final String mobile) {
        // A request during the countdown is refused with a message showing the seconds left.
        if (countdown > 0) {
            toast("请在" + countdown + "秒后重试");
            return;
        }
        // Clearing the old code means it no longer passes verifyCaptcha once a new request starts.
        previousVerifyCode = null;
        if (verifyPhone(mobile)) {
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("mobile", mobile);
            // Enterprise clients are checked against the company endpoint and other clients
            // against the user endpoint.
            if (UserStorage.get().getClientType() == ClientType.ENTERPRISE) {
                getSpiceManager().execute(new SimpleRequest("/company/is_registered", param, BusinessUserResponse.class), new BaseListener<BusinessUserResponse>(actionBarAware) {
                    @Override
                    protected void onSuccess(BusinessUserResponse businessUserResponse) {
                        super.onSuccess(businessUserResponse);
                        // In login mode, a non-empty user source saves the user and company and
                        // restarts the tab screen, finishing any existing one first. Otherwise a
                        // code is requested. In register mode, a non-empty source requests a code
                        // and an empty one shows a message.
                        if (!actionRegister) {
                            if (businessUserResponse.user.source != null && !businessUserResponse.user.source.isEmpty()) {
                                UserStorage.get().saveBusinessUser(businessUserResponse.user);
                                UserStorage.get().saveCompany(businessUserResponse.company);
                                if (TabActivity.instance != null) {
                                    TabActivity.instance.finish();
                                }
                                TabActivity.actionStart(activity);
                            } else {
                                RegisterPhoneRequest request = new RegisterPhoneRequest(mobile);
                                getSpiceManager().execute(request, new RegisterPhoneListener(actionBarAware));
                            }
                        } else {
                            if (businessUserResponse.user.source != null && !businessUserResponse.user.source.isEmpty()) {
                                RegisterPhoneRequest request = new RegisterPhoneRequest(mobile);
                                getSpiceManager().execute(request, new RegisterPhoneListener(actionBarAware));
                            } else
                                toast("该手机号已注册，请直接登录");
                        }
                    }

                    @Override
                    public void onFail(String result) {
                        super.onFail(result);
                        // A failed check ends a login with a message, but a registration goes on
                        // to request a code.
                        if (!actionRegister) {
                            toast("手机号未注册");
                        } else {
                            RegisterPhoneRequest request = new RegisterPhoneRequest(mobile);
                            getSpiceManager().execute(request, new RegisterPhoneListener(actionBarAware));
                        }
                    }

                    @Override
                    public void onFinish(String result) {
                        super.onFinish(result);
                    }
                });
            } else {
                getSpiceManager().execute(new SimpleRequest("/user/is_registered", param, UserResponse.class), new BaseListener<UserResponse>(actionBarAware) {
                    @Override
                    protected void onSuccess(UserResponse response) {
                        // Any successful answer requests a code, whatever the mode.
                        RegisterPhoneRequest request = new RegisterPhoneRequest(mobile);
                        getSpiceManager().execute(request, new RegisterPhoneListener(actionBarAware));
                    }

                    @Override
                    public void onFail(String errorMessage) {
                        if (!actionRegister) {
                            PhoneVerifyController.this.toast("手机号未注册");
                        } else {
                            RegisterPhoneRequest request = new RegisterPhoneRequest(mobile);
                            getSpiceManager().execute(request, new RegisterPhoneListener(actionBarAware));
                        }
                    }

                    @Override
                    public void onFinish(UserResponse userResponse, SpiceException e) {
                        super.onFinish(userResponse, e);
                    }

                    // Listener messages are suppressed for this request
                    @Override
                    public void toast(String msg, Object... args) {
                    }
                });
            }
        }
    }

    /**
     * Only an empty number is rejected. The format is not checked.
     */
    private boolean verifyPhone(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            toast("请输入手机号码");
            return false;
        }
        return true;
    }

    private SpiceManager getSpiceManager() {
        return spiceManagerProvider.getSpiceManager();
    }

    private void toast(String message) {
        BaseActivity.toast(message);
    }


    public void onSaveInstanceState(Bundle outState) {
        outState.putString("previousVerifyCode", previousVerifyCode);
        outState.putBoolean("phoneReigstered", phoneReigstered);
    }

    /**
     * Both values are restored only when a code was saved. A bundle without a code leaves the
     * current state as it is.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState.getString("previousVerifyCode") != null) {
            previousVerifyCode = savedInstanceState.getString("previousVerifyCode");
            phoneReigstered = savedInstanceState.getBoolean("phoneReigstered");
        }
    }

    public String getPreviousVerifyCode() {
        return previousVerifyCode;
    }

    public void setPreviousVerifyCode(String code) {
        this.previousVerifyCode = code;
        populateVerifyCodeUI();
    }

    private void populateVerifyCodeUI() {
        textViewFetchCaptcha.setText(previousVerifyCode != null ? "重新获取验证码" : "获取验证码");
    }

    /**
     * Cancelling the timer stops ticks that would otherwise keep running. The label is then
     * re-enabled and reset.
     */
    void stopCountDown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        textViewFetchCaptcha.setEnabled(true);
        textViewFetchCaptcha.setText("获取验证码");
        countdown = 0;
    }

    /**
     * Stopping first cancels any older timer so two never tick together. Timer runs its tasks off
     * the UI thread, so each tick is posted back with runOnUiThread. The first tick comes after
     * one second, then one tick per second.
     */
    void startCountDown() {
        stopCountDown();
        if (timer == null)
            timer = new Timer();
        countdown = 30;
        textViewFetchCaptcha.setEnabled(false);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onCountDownChange();
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * The label shows the value before the decrement. Starting at 30, the ticks show 30 down to 1.
     * After the tick showing 1 the count reaches 0 and the countdown stops, so the label stays
     * disabled for about 30 seconds.
     */
    void onCountDownChange() {
        textViewFetchCaptcha.setText(String.format("%s秒后重新获取", countdown));
        --countdown;
        if (countdown <= 0) {
            stopCountDown();
        }
    }

    /**
     * A code must have been received first, and the typed text must then equal it exactly, case
     * included.
     */
    public boolean verifyCaptcha() {
        String captcha = editTextCaptcha.getText().toString();
        if (TextUtils.isEmpty(previousVerifyCode)) {
            toast("请先获取验证码");
            return false;
        }
        if (!previousVerifyCode.equals(captcha)) {
            toast("请输入正确的验证码");
            return false;
        }
        return true;
    }

    public void clearCaptcha() {
        editTextCaptcha.getText().clear();
    }

    /**
     * A non-empty code is stored, the user is told, the code field gets focus and the countdown
     * starts. An empty code only shows a message, so previousVerifyCode stays null from the
     * request.
     */
    public class RegisterPhoneListener extends BaseListener<RegisterPhoneResponse> {
        public RegisterPhoneListener(ActionBarAware activity) {
            super(activity);
        }

        @Override
        protected void onSuccess(RegisterPhoneResponse response) {
            final String verifyCode = response.verify_code;
            if (verifyCode == null || verifyCode.length() == 0) {
                toast("返回验证码为空");
            } else {
                setPreviousVerifyCode(verifyCode);
                toast("验证码已发送到您的手机上");
                editTextCaptcha.requestFocusFromTouch();
                startCountDown();
            }
        }


    }
}
