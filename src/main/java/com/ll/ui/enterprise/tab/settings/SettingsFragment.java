/*
 * Settings tab for an enterprise user. Its buttons lead to company verification, company detail
 * editing, password change, account modification and an about page. onCreateView inflates the
 * layout and has ButterKnife bind the five buttons and route their clicks to onClick.
 * onActivityCreated then builds the title bar over the inflated view. Password change and account
 * modification are launched for a result with the request codes below, and onActivityResult reacts
 * only to the two password codes; an OK set-password result logs the user out.
 */
package com.ll.ui.enterprise.tab.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.ll.R;
import com.ll.model.BusinessUser;
import com.ll.ui.LoginActivity;
import com.ll.ui.enterprise.CompanyDetailEditActivity;
import com.ll.ui.enterprise.CompanyVerifyActivity;
import com.ll.ui.frameworks.BaseFragment;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.setting.PasswordResetActivity;
import com.ll.ui.tab.setting.SettingActivity;
import com.soldavio.storage.UserStorage;
import com.soldavio.widget.TitleController;

import de.greenrobot.event.EventBus;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * REQ_MODIFY_ACCOUNT has no case in onActivityResult and falls through to the superclass.
     */
    private static final int REQ_SET_PASSWORD = 1;
    private static final int REQ_RESET_PASSWORD = 2;
    private static final int REQ_MODIFY_ACCOUNT = 3;

    private TitleController titleController;

    @InjectView(R.id.certificate)
    public Button certificate;
    @InjectView(R.id.info)
    public Button info;
    @InjectView(R.id.modifyPassword)
    public Button modifyPassword;
    @InjectView(R.id.modifyAccount)
    public Button modifyAccount;
    @InjectView(R.id.aboutUs)
    public Button aboutUs;

//region Android Overrides

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutResource(), container, false);
        setContentView(rootView);
        // inject needs the inflated rootView, since it looks the button ids up in it.
        ButterKnife.inject(this, rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the sub-title bar already exists in the inflated view.
        prepareTitleController();
    }

    @Override
    public TitleController getTitleController() {
        return titleController;
    }

    private void prepareTitleController() {
        titleController = new TitleController(getActivity(), findView(R.id.subTitleBar));
        titleController.setTitleText("设置");
        titleController.setTitleLeft("", null);
    }

    protected int getLayoutResource() {
        return R.layout.fragment_settings;
    }


    private void performChangeDetail () {
        // With no stored business user, the editor still opens, with an empty id.
        BusinessUser user = UserStorage.get().loadBusinessUser();
        if (user != null) {
            CompanyDetailEditActivity.actionEdit(getContext(), user._id);
        }
        else {
            CompanyDetailEditActivity.actionEdit(getContext(), "");
        }
    }

    private void performChangePassword() {
        BusinessUser user = UserStorage.get().loadBusinessUser();
        // Does nothing when no business user is stored.
        if (user != null) {
            PasswordResetActivity.actionPasswordChangeForResult(getActivity(), user.username, REQ_RESET_PASSWORD);
        }
    }


    private void performModifyAccount() {
        ModifyAccountActivity.actionModifyAccountForResult(getActivity(), REQ_MODIFY_ACCOUNT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case REQ_SET_PASSWORD:
                if (resultCode == Activity.RESULT_OK) {
                    performLogout();
                }
                break;

            case REQ_RESET_PASSWORD:
                if (resultCode == Activity.RESULT_OK) {
                    toast("修改密码成功");
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void performLogout() {
        // Clears the stored user first, then posts LogoutEvent on the default EventBus. If the tab
        // activity is alive, it is then finished and a fresh one is started from this fragment's
        // activity. When TabActivity.instance is null, only the first two steps happen.
        UserStorage.get().saveUser(null);
        EventBus.getDefault().post(new LoginActivity.LogoutEvent());
        if (TabActivity.instance != null) {
            TabActivity.instance.finish();
            TabActivity.actionStart(getActivity());
        }
    }

//endregion

    @Override
    @OnClick({R.id.certificate, R.id.info, R.id.modifyPassword, R.id.modifyAccount, R.id.aboutUs})
    public void onClick(View v) {
        // Each case matches one id in @OnClick; other ids are ignored.
        switch (v.getId()){
            case R.id.certificate:
                CompanyVerifyActivity.actionVerify(getActivity());
                break;

            case R.id.info:
                performChangeDetail();
                break;

            case R.id.modifyPassword:
                performChangePassword();
                break;

            case R.id.modifyAccount:
                performModifyAccount();
                break;

            case R.id.aboutUs:
                SettingActivity.actionSetting(getActivity(), true);
                break;

        }
    }
}
