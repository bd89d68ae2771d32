/*
 * Signs a user in with a mobile number and password, in personal or enterprise mode according to
 * the client type held in UserStorage. That client type decides the title, the identity-switch
 * hint, which request is sent and which response type is expected. The login button sends a
 * LoginRequest or a BusinessLoginRequest through the SpiceManager, and the matching listener
 * stores the returned user. onLoginFinish then goes on to TabActivity, a caller's pending intent
 * or a result, and posts a sticky LoginEvent. The identity hint saves the current user to history,
 * clears it, flips the client type and relaunches the right screen.
 */
package com.ll.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.ll.App;
import com.ll.R;
import com.ll.manager.NewMessageIconManager;
import com.ll.manager.UserHistoryManager;
import com.ll.model.BusinessUser;
import com.ll.model.Company;
import com.ll.ui.controllers.UpdateController;
import com.ll.ui.enterprise.ClientType;
import com.ll.ui.frameworks.BaseActivity;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.setting.ForgetPasswordActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.cloud.CloudManager;
import com.soldavio.model.User;
import com.soldavio.request.BaseListener;
import com.soldavio.request.BusinessLoginRequest;
import com.soldavio.request.LoginRequest;
import com.soldavio.response.BaseResponse;
import com.soldavio.response.BusinessUserResponse;
import com.soldavio.response.UserResponse;
import com.soldavio.storage.UserStorage;

import de.greenrobot.event.EventBus;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read in onCreate. When present, a successful personal login returns RESULT_OK with an Intent
     * whose action is this id.
     */
    public static final String EXTRA_PENDING_TAB_ID = "pending_tab_id";
    /**
     * Request codes told apart in onActivityResult.
     */
    private static final int REQ_WIZARD = 1;
    private static final int REQ_SIGN_UP = 2;
    private static final int REQ_FORGET = 3;
    /**
     * 设置为true时，当键盘弹起时隐藏抬头
     */
    private static final boolean ENABLE_INPUT_DETECTION = true;
    /**
     * Dialog id that onCreateDialog hands to updateController. Ids 0 (progress) and 1
     * (password-recovery offer) are written as literals elsewhere.
     */
    public static final int DIALOG_UPDATE = 2;
    /**
     * Key for an Intent started after a successful personal login. It is also passed on to sign-up
     * and to the relaunch when switching to enterprise.
     */
    private static final String EXTRA_PENDING_INTENT = "pending_intent";
    @InjectView(R.id.editTextUsername)
    EditText editTextUsername;
    @InjectView(R.id.editTextPassword)
    EditText editTextPassword;
    private Intent pendingIntent;
    @InjectView(R.id.imageViewAvatar)
    ImageView imageViewAvatar;
    @InjectView(R.id.root)
    ScrollView scrollView;
    /**
     * Mobile of the most recent user in UserHistoryManager. The avatar shows that user's photo
     * only while the username field equals it.
     */
    private String lastMobile;
    /**
     * Shared by both listeners and decremented on each failure. Trace: it goes 3, 2, 1, 0 over
     * three failures. The fourth failure finds 0, shows dialog 1, resets to 4 and decrements to 3,
     * so the recovery offer comes back every fourth failure.
     */
    private int retryCountDown = 3;
    @InjectView(R.id.changeIdentityHint)
    TextView changeIdentityHint;
    private UpdateController updateController;
    /**
     * Last value read from the username field on login or password recovery. It survives
     * recreation through the "mobile" key of the saved state.
     */
    private String mobile;
    private String pendingTabId;

    /**
     * Opens this screen sliding up. CLEAR_TOP with SINGLE_TOP reuses an instance already in the
     * task and drops the activities above it instead of stacking a new one.
     */
    public static void actionLogin(Activity context, Intent pendingIntent) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_PENDING_INTENT, pendingIntent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    /**
     * Builds the same intent as actionLogin. Enterprise login appears only because the stored
     * client type was set to ENTERPRISE before the call, as performLogout does.
     */
    public static void actionBusinessLogin(Activity context, Intent pendingIntent) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_PENDING_INTENT, pendingIntent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mobile", mobile);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ll_login_activity);

        getTitleController().setTitleLeft(0, null);
        getTitleController().setTitleLeft("", this);
        Intent intent = getIntent();
        if (intent.hasExtra(LoginActivity.EXTRA_PENDING_INTENT)) {
            pendingIntent = getIntent().getParcelableExtra(EXTRA_PENDING_INTENT);
        }
        if (intent.hasExtra(EXTRA_PENDING_TAB_ID)) {
            pendingTabId = intent.getStringExtra(EXTRA_PENDING_TAB_ID);
        }
        // Fields are bound after setContentView and before prepareTitleBar and configViews touch
        // them.
        ButterKnife.inject(this);
        prepareTitleBar();
        configViews();
        restoreState(savedInstanceState);
        // Runs after configViews so the username TextWatcher already exists. Because lastMobile is
        // assigned before setText, the watcher sees equal text and loads the last user's photo.
        restoreFromLastLogin();
        // showDialogSafely(DIALOG_UPDATE) leads back to onCreateDialog, which asks this controller
        // to build the dialog.
        updateController = new UpdateController(this, new UpdateController.Callback() {
            @Override
            public void showUpdateDialog() {
                showDialogSafely(DIALOG_UPDATE);
            }

            @Override
            public SpiceManager getSpiceManager() {
                return getActivity().getSpiceManager();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks for a newer version each time the screen returns to the foreground.
        updateController.fetchVersion();
    }

    private void prepareTitleBar() {
        String title;
        if (UserStorage.get().getClientType() == ClientType.ENTERPRISE) {
            title = "企业登录";
        } else {
            title = "个人登录";
        }
        getTitleController().setTitleText(title);
        // The back arrow exits with a slide down, matching the slide up used to open the screen.
        getTitleController().setTitleLeft(R.drawable.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, R.anim.slide_out_down);
            }
        });
    }

    private void configViews() {
        String hint;
        if (UserStorage.get().getClientType() == ClientType.ENTERPRISE) {
            hint = "我是个人用户";
        } else {
            hint = "我是企业用户";
        }
        SpannableString content = new SpannableString(hint);
        // The whole hint is underlined so it reads as a link.
        content.setSpan(new UnderlineSpan(), 0, hint.length(), 0);
        changeIdentityHint.setText(content);
        changeIdentityHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current user is copied into history before performLogout clears storage, so
                // a later visit can still prefill it.
                onLogout();
                performLogout();
            }
        });
        // Enterprise mode hides the avatar for good, so no keyboard detection or avatar lookup is
        // installed.
        if (UserStorage.get().getClientType() == ClientType.ENTERPRISE) {
            imageViewAvatar.setVisibility(View.GONE);
        } else if (ENABLE_INPUT_DETECTION) {
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Root height minus scroll-view height stands in for the space the soft
                    // keyboard takes. Above 144 times App.getDip1() it counts as open; for
                    // example, if getDip1() returns 2.0 the threshold is 288 pixels.
                    int heightDiff = scrollView.getRootView().getHeight() - scrollView.getHeight();
                    if (heightDiff > (int) (App.getDip1() * 48 * 3)) {
                        // Visibility is compared first so repeated layout passes queue no
                        // redundant work. The change is posted so it runs after the current layout
                        // dispatch, not inside it.
                        if (imageViewAvatar.getVisibility() != View.GONE) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    imageViewAvatar.setVisibility(View.GONE);
                                }
                            });
                        }
                    } else {
                        if (imageViewAvatar.getVisibility() != View.VISIBLE) {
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

            editTextUsername.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any text other than lastMobile falls back to the placeholder avatar, and so
                    // does an empty history.
                    if (lastMobile != null && lastMobile.equals(s.toString())) {
                        String lastUserId = UserHistoryManager.getInstance().getLastUserId();
                        if (lastUserId != null) {
                            User last = UserHistoryManager.getInstance().getUser(lastUserId);
                            ImageLoader.getInstance().displayImage(CloudManager.makePreviewUrl(last.photo,
                                            imageViewAvatar),
                                    imageViewAvatar, App.getDisplayImageOptionForUserRect());
                        } else {
                            imageViewAvatar.setImageResource(R.drawable.ic_login_basil_rect);
                        }
                    } else {
                        imageViewAvatar.setImageResource(R.drawable.ic_login_basil_rect);
                    }
                }
            });
        }

    }

    /**
     * Copies the stored user of the current mode into history under its _id, then clears all
     * new-message indicators. Nothing is saved when no user is stored.
     */
    public void onLogout() {
        if (UserStorage.get().getClientType() == ClientType.ENTERPRISE) {
            BusinessUser businessUser = UserStorage.get().loadBusinessUser();
            if (businessUser != null) {
                UserHistoryManager.getInstance().saveBusinessUser(businessUser._id, businessUser);
            }
        } else {
            User user = UserStorage.get().loadUser();
            if (user != null) {
                UserHistoryManager.getInstance().saveUser(user._id, user);
            }
        }
        NewMessageIconManager.getInstance().clearAll();
    }

    /**
     * Clears the current mode's stored user, posts LogoutEvent and finishes. The client type is
     * flipped before the next screen starts because that screen reads it on creation. Enterprise
     * returns to a fresh TabActivity as personal; personal relaunches this screen as enterprise
     * login and keeps pendingIntent.
     */
    private void performLogout() {
        if (UserStorage.get().getClientType() == ClientType.ENTERPRISE) {
            UserStorage.get().saveBusinessUser(null);
            UserStorage.get().saveCompany(null);
            EventBus.getDefault().post(new LogoutEvent());
            finish();
            overridePendingTransition(0, R.anim.slide_out_down);
            UserStorage.get().setClientType(ClientType.PERSONAL);
            // Any running TabActivity is finished before a new one is started.
            if (TabActivity.instance != null) {
                TabActivity.instance.finish();
            }
            TabActivity.actionStart(getActivity());
        } else {
            UserStorage.get().saveUser(null);
            EventBus.getDefault().post(new LogoutEvent());
            finish();
            UserStorage.get().setClientType(ClientType.ENTERPRISE);
            actionBusinessLogin(getActivity(), pendingIntent);
        }
    }

    /**
     * Prefills the username with the most recent user's mobile from history. It leaves the field
     * alone when there is no history.
     */
    private void restoreFromLastLogin() {
        String lastUserId = UserHistoryManager.getInstance().getLastUserId();
        if (lastUserId != null) {
            User last = UserHistoryManager.getInstance().getUser(lastUserId);
            lastMobile = last.mobile;
            editTextUsername.setText(last.mobile);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    /**
     * Keeps the current mobile when the bundle is null or has no "mobile" entry. It is called from
     * both onCreate and onRestoreInstanceState.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getString("mobile") != null) {
            mobile = savedInstanceState.getString("mobile");
        }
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
            case R.id.titleBtnLeft:
                // Routed through onBackPressed so the exit gets the slide-down animation.
                onBackPressed();
                break;
            case R.id.imageButtonLogin:
                performLogin();
                break;
            case R.id.textViewForgetPassword:
                performForgetPassword();
                break;
            case R.id.imageButtonSignUp:
                showSignUp();
                break;
        }
    }

    private void performForgetPassword() {
        // Whatever is typed, even empty text, goes to the recovery screen, which reports back
        // under REQ_FORGET.
        mobile = retrieveText(editTextUsername);
        ForgetPasswordActivity.actionForgetPasswordForResult(this, mobile, REQ_FORGET);
    }

    private void showSignUp() {
        // This screen finishes so sign-up replaces it, and the pending intent travels on.
        SignUpActivity.actionSignUp(this, pendingIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_WIZARD:
                if (resultCode == Activity.RESULT_OK) {
                    onLoginFinish();
                } else {
                    // Cancelling phone verification discards the stored user, so the half-finished
                    // login does not count as valid.
                    UserStorage.get().saveUser(null);
                    toast("取消了手机验证，请重试");
                }
                break;
            case REQ_SIGN_UP:
                break;
            case REQ_FORGET:
                // A successful password recovery is treated as a completed login.
                if (resultCode == Activity.RESULT_OK) {
                    onLoginFinish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Only emptiness is checked, through the inherited isEmptyString. A blank number shows a
     * prompt and returns false.
     */
    private boolean verifyPhone(String phoneNumber) {
        boolean result = false;
        if (isEmptyString(phoneNumber)) {
            toast("请输入手机号码");
        } else {
            result = true;
        }
        return result;
    }

    void performLogin() {
        mobile = retrieveText(editTextUsername);
        String password = retrieveText(editTextPassword);
        // The && short-circuits, so at most one prompt appears and a missing number is reported
        // before a missing password.
        if (verifyPhone(mobile) && verifyPassword(password)) {
            if (UserStorage.get().getClientType() == ClientType.ENTERPRISE) {
                // The progress dialog stays up until the listener's onFinish dismisses it.
                showDialog(0/*LOADING_DIALOG*/);
                BusinessLoginRequest request = new BusinessLoginRequest(mobile, password);
                getSpiceManager().execute(request, new BusinessLoginListener(this));
            } else {
                showDialog(0/*LOADING_DIALOG*/);
                LoginRequest request = new LoginRequest(mobile, password);
                getSpiceManager().execute(request, new LoginListener(this));
            }
        }

    }

    private boolean verifyPassword(String password) {
        boolean result = (password != null && !TextUtils.isEmpty(password));
        if (!result) {
            toast("请输入密码");
        }
        return result;
    }

    /**
     * Casts the response by the current client type, which the calling listener set just before:
     * enterprise gets a BusinessUserResponse, personal a UserResponse. After saving, isLoginValid
     * decides between finishing and reporting bad data.
     */
    public void onLoginSuccess(BaseResponse response) {
        if (UserStorage.get().getClientType() == ClientType.ENTERPRISE) {
            BusinessUser user = ((BusinessUserResponse) response).user;
            Company company = ((BusinessUserResponse) response).company;
            UserStorage.get().saveBusinessUser(user);
            UserStorage.get().saveCompany(company);
        } else {
            User user = ((UserResponse) response).user;
            UserStorage.get().saveUser(user);
        }
        if (UserStorage.get().isLoginValid()) {
            onLoginFinish();
        } else {
            toast("返回数据错误");
        }
    }

    private void onLoginFinish() {
        toast("登录成功");

        // Enterprise users go straight to a fresh TabActivity. Personal users return a tab result
        // and/or start the pending intent.
        if (UserStorage.get().getClientType() == ClientType.ENTERPRISE) {
            if (TabActivity.instance != null) {
                TabActivity.instance.finish();
            }
            TabActivity.actionStart(getActivity());
            this.finish();
        } else {
            if (pendingTabId != null) {
                // The tab id becomes the result Intent's action for the caller to read.
                Intent result = new Intent(this.pendingTabId);
                setResult(RESULT_OK, result);
            }
            if (pendingIntent != null) {
                startActivity(pendingIntent);
            }
        }
        if (UserStorage.get().isLoginValid()) {
            // A sticky post means subscribers that register later still receive the event.
            EventBus.getDefault().postSticky(new LoginEvent());
        }
        finish();
    }

    @Override
    @Nullable
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        switch (id) {
            // The literal 0 and 1 ids match the showDialog and showDialogSafely calls in this
            // class.
            case 0/*LOADING_DIALOG*/:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage("登录中");
                break;
            case 1:
                dialog = new AlertDialog.Builder(this)
                        .setMessage("登录失败，是否找回密码")
                        .setPositiveButton("找回密码", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                performForgetPassword();
                            }
                        }).setNegativeButton("取消", null).create();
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
     * Personal-login callbacks. onSuccess sets the client type to PERSONAL before onLoginSuccess
     * reads it, and onFail shows the server's message.
     */
    protected class LoginListener extends BaseListener<UserResponse> {
        public LoginListener(BaseActivity activity) {
            super(activity);
        }

        @Override
        protected void onSuccess(UserResponse userResponse) {
            UserStorage.get().setClientType(ClientType.PERSONAL);
            onLoginSuccess(userResponse);
        }

        @Override
        public void onFail(String errorMessage) {
            super.onFail(errorMessage);
            toast(errorMessage);
            // The check comes before the decrement, so the offer appears on the failure that finds
            // zero; resetting to 4 lets the decrement leave 3.
            if (retryCountDown <= 0) {
                retryCountDown = 4;
                showDialogSafely(1);
            }
            retryCountDown--;
        }

        @Override
        public void onFinish(UserResponse userResponse, SpiceException e) {
            super.onFinish(userResponse, e);
            // Dismisses the progress dialog that performLogin showed.
            dismissDialogQuietly(0/*LOADING_DIALOG*/);
        }
    }

    /**
     * Empty marker posted sticky on the default EventBus after a valid login.
     */
    public static class LoginEvent {

    }

    /**
     * Empty marker posted on the default EventBus when performLogout clears the user.
     */
    public static class LogoutEvent {

    }

    /**
     * Enterprise counterpart of LoginListener. It pins ENTERPRISE on success and shows a fixed
     * wrong-credentials message instead of the server's text.
     */
    protected class BusinessLoginListener extends BaseListener<BusinessUserResponse> {
        public BusinessLoginListener(BaseActivity activity) {
            super(activity);
        }

        @Override
        protected void onSuccess(BusinessUserResponse userResponse) {
            UserStorage.get().setClientType(ClientType.ENTERPRISE);
            onLoginSuccess(userResponse);
        }

        @Override
        public void onFail(String errorMessage) {
            super.onFail(errorMessage);
            if (retryCountDown <= 0) {
                retryCountDown = 4;
                showDialogSafely(1);
            }
            retryCountDown--;
            toast("用户名或密码错误，请重试");
        }

        @Override
        public void onFinish(BusinessUserResponse userResponse, SpiceException e) {
            super.onFinish(userResponse, e);
            dismissDialogQuietly(0/*LOADING_DIALOG*/);
        }
    }
}
