/*
 * Runs phone-number sign-up for both personal and enterprise clients, with the layout, title bar
 * and server endpoints picked from the client type in UserStorage. performSignUp checks the
 * captcha through PhoneVerifyController, then the phone and password, logs an action and asks the
 * server whether the mobile is already registered. A personal number that is not registered goes
 * to the resume wizard, whose result comes back through onActivityResult. A registered one is
 * offered a direct login through dialog 1. The enterprise branch either opens the tab screen or
 * the company detail editor. The fields mobile, pendingUser, pendingIntent and pendingTabId carry
 * state between these callbacks and onLoginFinish, and mobile survives recreation through the
 * saved instance bundle.
 */
package com.ll.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ll.App;
import com.ll.R;
import com.ll.ui.controllers.PhoneVerifyController;
import com.ll.ui.controllers.SpiceManagerProvider;
import com.ll.ui.controllers.UpdateController;
import com.ll.ui.enterprise.ClientType;
import com.ll.ui.enterprise.CompanyDetailEditActivity;
import com.ll.ui.frameworks.BaseActivity;
import com.ll.ui.tab.TabActivity;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.model.User;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.BusinessUserResponse;
import com.soldavio.response.UserResponse;
import com.soldavio.storage.UserStorage;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class SignUpActivity extends BaseActivity implements View.OnClickListener,SpiceManagerProvider {
    /**
     * Key for an Intent to start once sign-up or login completes; it is read in onCreate and
     * handed on to LoginActivity by showLogin.
     */
    private static final String EXTRA_PENDING_INTENT = "pending_intent";
    /**
     * Public so callers can request a tab; its value becomes the action of the RESULT_OK Intent
     * set in onLoginFinish.
     */
    public static final String EXTRA_PENDING_TAB_ID = "pending_tab_id";
    private static final boolean ENABLE_INPUT_DETECTION = true;
    /**
     * Request code for the resume wizard; onActivityResult treats any result code other than
     * RESULT_OK as a cancelled verification.
     */
    private static final int REQ_WIZARD = 1;
    /**
     * Dialog id served by updateController in onCreateDialog; id 1 is the local already-registered
     * dialog, and id 0, shown while requests run, is left to the base class.
     */
    private static final int DIALOG_UPDATE = 3;
    private EditText editTextUsername;
    private EditText password;
    private ScrollView scrollView;
    private ImageView imageViewAvatar;
    private Intent pendingIntent;
    private String pendingTabId;
    private CheckBox checkedTextView;
    /**
     * User returned by /user/is_registered, kept until the user confirms dialog 1, which then
     * saves it as the logged-in user.
     */
    private User pendingUser;
    private TextView agreement;
    private UpdateController updateController;
    PhoneVerifyController phoneVerifyController;
    /**
     * Mobile number the sign-up is running for; it is cleared when the number field is edited
     * after a code was sent, and it is passed to the wizard.
     */
    private String mobile;
    private HashMap<String, String> param;
    private TextView callPhone;

    /**
     * Opens this screen sliding up from the bottom; the back paths leave with slide_out_down to
     * mirror it.
     */
    public static void actionSignUp(Activity activity, Intent pendingIntent) {
        Intent intent = new Intent(activity, SignUpActivity.class);
        intent.putExtra(EXTRA_PENDING_INTENT, pendingIntent);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The controller's captcha state and the mobile are written under keys that restoreState
        // reads back.
        phoneVerifyController.onSaveInstanceState(outState);
        outState.putString("mobile",mobile);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enterprise clients get a separate layout, so views such as the password field, agreement
        // link or call button may be absent and are null-checked later.
        setContentView(
                UserStorage.get().getClientType() == ClientType.ENTERPRISE ?
                        R.layout.activity_business_signup : R.layout.ll_signup_activity);
        ButterKnife.inject(this);
        prepareTitleBar();
        // Created before restoreState, which hands it saved captcha state.
        phoneVerifyController = new PhoneVerifyController(this,this);
        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_PENDING_INTENT))
            pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        if (intent.hasExtra(EXTRA_PENDING_TAB_ID))
            pendingTabId = intent.getStringExtra(EXTRA_PENDING_TAB_ID);
        findViews();
        // restoreState is also called from onRestoreInstanceState, so the same bundle may be
        // applied twice; both calls only overwrite mobile when a saved value exists.
        restoreState(savedInstanceState);
        updateController = new UpdateController(this
                ,new UpdateController.Callback(){

            @Override
            public void showUpdateDialog() {
                showDialogSafely(DIALOG_UPDATE);
            }

            @Override
            public SpiceManager getSpiceManager() {
                return SignUpActivity.this.getActivity().getSpiceManager();
            }
        });
        // Logs a screen-open action with empty user fields and action_type 1; both callbacks are
        // empty, so its outcome has no effect here.
        HashMap<String,String> paramAction = new HashMap<>();
        paramAction.put("user_id","");
        paramAction.put("user_name", "");
        paramAction.put("user_mobile","");
        paramAction.put("action_type", String.valueOf(1));
        paramAction.put("action_tag","");
        getSpiceManager().execute(
                new SimpleRequest("/user/user_action",paramAction,UserResponse.class)
                ,new BaseListener<UserResponse>(this){

            @Override
            protected void onSuccess(UserResponse response) {

            }

            @Override
            public void onFail(String errorMessage) {

            }
        });
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    private void restoreState(Bundle savedInstanceState) {
        if(savedInstanceState!=null){
            phoneVerifyController.restoreState(savedInstanceState);
            // Only a non-null saved mobile replaces the field, so a missing key keeps the current
            // value.
            if(savedInstanceState.getString("mobile")!=null)
                mobile = savedInstanceState.getString("mobile");
        }
    }

    private void prepareTitleBar() {
        getTitleController().setTitleLeft(R.drawable.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, R.anim.slide_out_down);
            }
        });
        // Enterprise sign-up is started from a title-bar "next" button that needs the agreement
        // box checked; the personal layout starts it through imageButtonSignUp instead.
        if (UserStorage.get().getClientType() == ClientType.ENTERPRISE) {
            getTitleController().setTitleText("企业注册");
            getTitleController().setTitleRight("下一步", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkedTextView.isChecked()) {
                        performSignUp();
                    } else {
                        BaseActivity.toast("您没有同意用户协议");
                    }
                }
            });
        } else {
            getTitleController().setTitleText("个人注册");
        }
    }

    private void findViews() {
        editTextUsername = findView(R.id.editTextUsername);
        scrollView = findView(R.id.root);
        imageViewAvatar = findView(R.id.imageView);
        checkedTextView = findView(R.id.checkedTextView);
        password = findView(R.id.editTextPassword);
        agreement = findView(R.id.textAgreement);
        callPhone = findView(R.id.callPhone);
        if (callPhone != null) {
            callPhone.setOnClickListener(this);
        }
        if (agreement != null) {
            agreement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SignUpActivity.this, AgreementActivity.class);
                    getContext().startActivity(intent);
                }
            });
        }

        // Once a verification code has been requested, any edit to the number drops the stored
        // code, the mobile and the captcha, so a code sent to the old number is not kept for the
        // new one.
        editTextUsername.addTextChangedListener(new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(phoneVerifyController.getPreviousVerifyCode()!=null){
                    phoneVerifyController.setPreviousVerifyCode(null);
                    mobile = null;
                    phoneVerifyController.clearCaptcha();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Hide the avatar while the soft keyboard takes up the screen
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Root height minus scroll view height approximates the space taken by the
                        // soft keyboard. The threshold is App.getDip1() times 96; if it returns
                        // 3.0 the threshold is 288, so a 1920 root with a 1100 scroll view gives
                        // 820 and hides the avatar.
                        int heightDiff = scrollView.getRootView().getHeight() - scrollView.getHeight();
                        if (heightDiff > (int) (App.getDip1() * 48.0F * 2.0F)) {
                            if (imageViewAvatar != null && imageViewAvatar.getVisibility() != View.GONE) {
                                // Visibility changes are posted rather than made inside the layout
                                // callback, and the current visibility is checked first so a
                                // change does not post again on every layout pass.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        imageViewAvatar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } else {
                            if (imageViewAvatar != null && imageViewAvatar.getVisibility() != View.VISIBLE) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        imageViewAvatar.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                    }

                });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_down);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.callPhone:
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
                startActivity(intent);
                break;
            case R.id.textViewFetchCaptcha:
                // Marks the request as a registration before sending the code to the number typed
                // in the username field.
                phoneVerifyController.actionRegister = true;
                phoneVerifyController.performSendVerification(retrieveText(editTextUsername));
                break;
            case R.id.titleBtnLeft:
                onBackPressed();
                break;
            case R.id.imageButtonSignUp:
                performSignUp();
                break;
            case R.id.imageButtonTryLogin:
                showLogin();
                break;
            default:
                break;

        }
    }

    /**
     * Passes the pending Intent on to login and finishes so this screen is not left under it.
     */
    private void showLogin() {
        LoginActivity.actionLogin(this, pendingIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_WIZARD:
                // RESULT_OK means the wizard completed; any other result clears the stored user
                // and asks the user to retry verification.
                if (resultCode == Activity.RESULT_OK) {
                    onLoginFinish();
                } else {
                    UserStorage.get().saveUser(null);
                    toast("取消了手机验证，请重试");
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void dispatchWizard() {
        ResumeWizardAddActivity.actionShow(SignUpActivity.this, REQ_WIZARD, mobile);
    }

    private boolean verifyCaptcha() {
        return phoneVerifyController.verifyCaptcha();
    }

    /**
     * Only checks that the text is non-empty, showing a prompt if it is not; the number format is
     * not validated here.
     */
    private boolean verifyPhone(String phoneNumber) {
        boolean valid = false;
        if (isEmptyString(phoneNumber)) {
            toast("请输入手机号码");
        } else {
            valid = true;
        }

        return valid;
    }

    private boolean verifyPassword(String password) {
        boolean valid = false;
        if (isEmptyString(password)) {
            toast("请输入密码");
        } else {
            valid = true;
        }

        return valid;
    }


    /**
     * Nothing happens unless the captcha passes. A null password view means the layout has no
     * password field, so the password check is skipped and only the phone is required.
     */
    void performSignUp() {
        if (verifyCaptcha()) {
            mobile = retrieveText(editTextUsername);
            if (verifyPhone(mobile) && (password == null || verifyPassword(retrieveText(password)))) {
                HashMap<String, String> paramAction = new HashMap<>();
                paramAction.put("user_mobile", mobile);
                // Logs the sign-up attempt with the mobile and action_type 2; the response is
                // ignored.
                paramAction.put("action_type", String.valueOf(2));
                getSpiceManager().execute(
                        new SimpleRequest("/user/user_action", paramAction, UserResponse.class)
                        , new BaseListener<UserResponse>(this) {

                            @Override
                            protected void onSuccess(UserResponse response) {

                            }

                            @Override
                            public void onFail(String errorMessage) {

                            }
                        });
                // Dialog 0 stays up until one of the onFinish callbacks below dismisses it.
                showDialogSafely(0);
                //用户是否注册
                param = new HashMap<>();
                param.put("mobile", mobile);
                if (UserStorage.get().getClientType() == ClientType.ENTERPRISE) {
                    getSpiceManager().execute(new SimpleRequest("/company/is_registered",
                                    param, BusinessUserResponse.class),
                            new BaseListener<BusinessUserResponse>(SignUpActivity.this) {
                                @Override
                                protected void onSuccess(final BusinessUserResponse businessUserResponse) {
                                    super.onSuccess(businessUserResponse);
                                    // A non-empty user source saves the user and company and
                                    // restarts the tab screen, finishing any existing instance
                                    // first. An empty source shows a dialog whose login button
                                    // saves the same data and does the same.
                                    if (businessUserResponse.user.source != null && !businessUserResponse.user.source.isEmpty()) {
                                        UserStorage.get().saveBusinessUser(businessUserResponse.user);
                                        UserStorage.get().saveCompany(businessUserResponse.company);
                                        if (TabActivity.instance != null)
                                            TabActivity.instance.finish();
                                        TabActivity.actionStart(SignUpActivity.this.getActivity());
                                    } else {
                                        AlertDialog.Builder builder =
                                                new AlertDialog.Builder(SignUpActivity.this)
                                                        .setMessage("您已经注册过，点击登录按钮直接登录")
                                                        .setCancelable(true)
                                                        .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                UserStorage.get().saveBusinessUser(businessUserResponse.user);
                                                                UserStorage.get().saveCompany(businessUserResponse.company);
                                                                if (TabActivity.instance != null)
                                                                    TabActivity.instance.finish();
                                                                TabActivity.actionStart(SignUpActivity.this.getActivity());
                                                            }
                                                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {

                                                            }
                                                        });
                                        builder.create().show();
                                    }
                                }

                                @Override
                                public void onFail(String result) {
                                    super.onFail(result);
                                    // A failed enterprise lookup opens the company detail editor
                                    // with an empty argument and true, then closes this screen.
                                    CompanyDetailEditActivity.actionEdit(SignUpActivity.this.getContext(), "", true);
                                    SignUpActivity.this.finish();
                                }

                                @Override
                                public void onFinish(String result) {
                                    super.onFinish(result);
                                    SignUpActivity.this.dismissDialogQuietly(0);
                                }
                            });

                    // The password is added to param only when non-empty, and the map is then
                    // stored through saveBusinessSignUpParams.
                    String pwd = retrieveText(password);
                    if (verifyPassword(pwd)) {
                        param.put("password", pwd);
                    }
                    UserStorage.get().saveBusinessSignUpParams(param);
                } else {
                    getSpiceManager().execute(new SimpleRequest("/user/is_registered", param, UserResponse.class),
                            new BaseListener<UserResponse>(this) {
                                @Override
                                protected void onSuccess(UserResponse response) {
                                    // Success means the number is already registered: the returned
                                    // user is held and dialog 1 offers to log in as them.
                                    pendingUser = response.user;
                                    SignUpActivity.this.showDialogSafely(1);
                                }

                                @Override
                                public void onFail(String errorMessage) {
                                    // Failure means the number is not registered, so the resume
                                    // wizard starts with REQ_WIZARD and the stored mobile.
                                    SignUpActivity.this.dispatchWizard();
                                }

                                @Override
                                public void onFinish(UserResponse userResponse, SpiceException spiceException) {
                                    super.onFinish(userResponse, spiceException);
                                    SignUpActivity.this.dismissDialogQuietly(0);
                                }

                                @Override
                                public void toast(String msg, Object... args) {
                                    // Suppressed: an unregistered number moves on to the wizard
                                }
                            });
                }
            }
        }
    }

    @Override
    @Nullable
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        switch (id) {
            case 1:
                dialog = new AlertDialog.Builder(this)
                        .setMessage("手机号已经注册，是否直接登录？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UserStorage.get().saveUser(pendingUser);
                                onLoginFinish();
                            }
                        })
                        .setNegativeButton("取消", null).create();
                break;
            case DIALOG_UPDATE:
                dialog = updateController.createDialog();
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }


    /**
     * Ends the flow: it sets a tab result if one was requested, starts the pending Intent if any,
     * then finishes. A sticky LoginEvent is posted only when UserStorage reports a valid login, so
     * subscribers registered later still receive it.
     */
    private void onLoginFinish() {
        toast("登录成功");
        if (pendingTabId != null) {
            setResult(RESULT_OK, new Intent(pendingTabId));
        }
        if (pendingIntent != null) {
            startActivity(pendingIntent);
        }

        if (UserStorage.get().isLoginValid()) {
            EventBus.getDefault().postSticky(new LoginActivity.LoginEvent());
        }
        finish();
    }

}
