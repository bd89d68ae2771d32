package com.ll.enterprise;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.ll.Config;
import com.ll.R;
import com.ll.model.Company;
import com.ll.ui.IdentityActivity;
import com.ll.ui.LoginActivity;
import com.ll.ui.SignUpActivity;
import com.ll.ui.enterprise.CompanyDetailEditActivity;
import com.ll.ui.enterprise.CompanyVerifyActivity;
import com.ll.ui.enterprise.tab.settings.ModifyAccountActivity;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.setting.PasswordResetActivity;
import com.ll.ui.tab.setting.SettingActivity;
import com.soldavio.request.BaseListener;
import com.soldavio.storage.UserStorage;
import com.soldavio.ui.QueryActivity;

import org.junit.Test;

import roboguice.util.temp.Strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** E1-E8: the company account, from the identity choice to logging out. */
public class AccountTest extends EnterpriseTestCase {

    @Test
    public void businessLoginOpensTheEnterpriseTabs() throws Exception {
        String mobile = Backend.mobile();
        Backend.company(mobile, "登录测试公司");
        IdentityActivity identity = start(IdentityActivity.class, new Intent());
        click(identity, R.id.business);
        LoginActivity login = follow(identity, LoginActivity.class);
        assertTrue(texts(login.getSupportActionBar().getCustomView()).contains("企业登录"));
        type(login, R.id.editTextUsername, mobile);
        type(login, R.id.editTextPassword, "wrong-password");
        click(login, R.id.imageButtonLogin);
        waitForToast("用户名或密码错误，请重试");
        type(login, R.id.editTextPassword, Backend.PASSWORD);
        click(login, R.id.imageButtonLogin);
        waitForToast("登录成功");
        assertEquals(mobile, UserStorage.get().loadBusinessUser().username);
        assertEquals("登录测试公司", UserStorage.get().getCompany().company_name);
        TabActivity tab = follow(login, TabActivity.class);
        assertTrue(texts(tab.findViewById(R.id.tabBar)).contains("职位\n人才\n设置"));
        assertTrue(texts(tabView(tab, TabActivity.TAB_POSITIONS)).contains("职位管理"));
    }

    @Test
    public void signUpAsksForThePasswordThenRegistersTheCompany() throws Exception {
        // a company left stored by an earlier account must not turn the sign-up into its update
        String oldCompanyId = Backend.signInNewCompany();
        UserStorage.get().saveBusinessUser(null);
        LoginActivity login = start(LoginActivity.class, new Intent());
        click(login, R.id.imageButtonSignUp);
        SignUpActivity signUp = follow(login, SignUpActivity.class);
        String mobile = Backend.mobile();
        type(signUp, R.id.editTextUsername, mobile);
        click(signUp, R.id.textViewFetchCaptcha);
        waitForToast("验证码已发送到您的手机上");
        type(signUp, R.id.editTextCaptcha, smsCode(signUp));
        click(signUp, R.id.titleBtnRight);
        waitForToast("您没有同意用户协议");
        ((CheckBox) signUp.findViewById(R.id.checkedTextView)).setChecked(true);
        click(signUp, R.id.titleBtnRight);
        waitForToast("请输入密码");
        assertNull(UserStorage.get().getBusinessSignUpParams());
        type(signUp, R.id.editTextPassword, Backend.PASSWORD);
        click(signUp, R.id.titleBtnRight);
        waitFor(isFinishing(signUp));
        CompanyDetailEditActivity form = follow(signUp, CompanyDetailEditActivity.class);
        fill(form, "公司名称", "新注册公司");
        click(row(form, "所在地区"));
        pickArea(0, 0, 1);
        fill(form, "详细地址", "长安街1号");
        click(row(form, "公司介绍").getChildAt(0));
        QueryActivity intro = follow(form, QueryActivity.class);
        type(intro, R.id.editTextContent, "一家好公司");
        click(intro, R.id.titleBtnRight);
        returnResult(form, intro);
        fill(form, "联系人", "李经理");
        assertEquals(mobile, texts(row(form, "联系电话")).trim());
        click(form, R.id.titleBtnRight);
        waitForToast("请选择公司图片或Logo");
        click(form, R.id.imageButtonUpload);
        pickPhoto(form);
        click(form, R.id.titleBtnRight);
        waitFor(isFinishing(form));
        Company company = UserStorage.get().getCompany();
        assertEquals("新注册公司", company.company_name);
        assertNotEquals(oldCompanyId, company._id);
        assertEquals("一家好公司", company.company_intro);
        assertEquals(1, company.carousel.length);
        assertEquals(mobile, UserStorage.get().loadBusinessUser().username);
        follow(form, TabActivity.class);
    }

    @Test
    public void settingsTabEditsTheCompanyDetail() throws Exception {
        Backend.signInNewCompany();
        TabActivity tab = tabs(TabActivity.TAB_SETTINGS);
        View settings = tabView(tab, TabActivity.TAB_SETTINGS);
        assertTrue(texts(settings).contains("设置"));
        click(settings.findViewById(R.id.info));
        CompanyDetailEditActivity form = follow(tab, CompanyDetailEditActivity.class);
        waitFor(shows(form, "中关村大街1号"));
        assertTrue(find(row(form, "公司名称"), "橄榄餐饮") != null);
        fill(form, "详细地址", "");
        click(form, R.id.titleBtnRight);
        waitForToast("请输入详细地址");
        fill(form, "详细地址", "知春路2号");
        click(form, R.id.imageButtonUpload);
        pickPhoto(form);
        click(form, R.id.titleBtnRight);
        waitFor(isFinishing(form));
        Company company = UserStorage.get().getCompany();
        assertEquals("知春路2号", company.company_address);
        assertEquals(2, company.files.length);
        assertEquals("橄榄餐饮", company.company_name);
    }

    @Test
    public void verificationIsSubmittedReviewedAndResubmitted() throws Exception {
        String companyId = Backend.signInNewCompany();
        TabActivity tab = tabs(TabActivity.TAB_SETTINGS);
        View settings = tabView(tab, TabActivity.TAB_SETTINGS);
        click(settings.findViewById(R.id.certificate));
        CompanyVerifyActivity verify = follow(tab, CompanyVerifyActivity.class);
        waitFor(shows(verify, "上传企业营业执照和经办人身份证"));
        assertTrue(texts(verify.getWindow().getDecorView()).contains("公司名称：橄榄餐饮"));
        click(verify, R.id.certificateContainer);
        pickPhoto(verify);
        waitForToast("上传成功");
        click(verify, R.id.titleBtnRight);
        waitForToast("请上传认证材料");
        click(verify, R.id.identityContainer);
        pickPhoto(verify);
        click(verify, R.id.titleBtnRight);
        waitFor(isFinishing(verify));
        assertEquals("1", UserStorage.get().getCompany().authenticate_status);

        click(settings.findViewById(R.id.certificate));
        verify = follow(tab, CompanyVerifyActivity.class);
        waitFor(shows(verify, "企业认证审核中..."));
        server.reviewCompany(companyId, false, "执照不清晰");
        click(settings.findViewById(R.id.certificate));
        verify = follow(tab, CompanyVerifyActivity.class);
        waitFor(shows(verify, "原因：执照不清晰"));
        assertTrue(texts(verify.getWindow().getDecorView()).contains("企业审核未通过"));
        click(verify, R.id.titleBtnRight);
        CompanyVerifyActivity resubmit = follow(verify, CompanyVerifyActivity.class);
        assertTrue(verify.isFinishing());
        waitFor(shows(resubmit, "上传企业营业执照和经办人身份证"));
        click(resubmit, R.id.certificateContainer);
        pickPhoto(resubmit);
        click(resubmit, R.id.identityContainer);
        pickPhoto(resubmit);
        click(resubmit, R.id.titleBtnRight);
        waitFor(isFinishing(resubmit));
        assertEquals("1", UserStorage.get().getCompany().authenticate_status);
        assertTrue(UserStorage.get().getCompany().identity_card_file.startsWith(Config.SERVER_URL + "/media/"));
    }

    @Test
    public void changedPasswordIsReportedOnTheSettingsTab() throws Exception {
        Backend.signInNewCompany();
        TabActivity tab = tabs(TabActivity.TAB_SETTINGS);
        click(tabView(tab, TabActivity.TAB_SETTINGS).findViewById(R.id.modifyPassword));
        PasswordResetActivity reset = follow(tab, PasswordResetActivity.class);
        type(reset, R.id.editTextPasswordOld, "not-mine");
        click(reset, R.id.titleBtnRight);
        waitForToast("请输入正确的旧密码");
        type(reset, R.id.editTextPasswordOld, Backend.PASSWORD);
        type(reset, R.id.editTextPassword, "newpass1");
        type(reset, R.id.editTextPasswordAgain, "newpass1");
        click(reset, R.id.titleBtnRight);
        waitFor(isFinishing(reset));
        returnResult(tab, reset);
        waitForToast("修改密码成功");
        assertEquals(Strings.md5("newpass1"), UserStorage.get().loadBusinessUser().password);
    }

    @Test
    public void accountMobileIsChangedWithACodeSentToTheNewNumber() throws Exception {
        Backend.signInNewCompany();
        TabActivity tab = tabs(TabActivity.TAB_SETTINGS);
        click(tabView(tab, TabActivity.TAB_SETTINGS).findViewById(R.id.modifyAccount));
        ModifyAccountActivity modify = follow(tab, ModifyAccountActivity.class);
        String newMobile = Backend.mobile();
        type(modify, R.id.editTextUsername, newMobile);
        click(modify, R.id.textViewFetchCaptcha);
        waitForToast("验证码已发送到您的手机上");
        type(modify, R.id.editTextCaptcha, smsCode(modify));
        type(modify, R.id.editTextCurrentPassword, "not-mine");
        click(modify, R.id.buttonConfirm);
        waitForToast("当前账号密码错误");
        type(modify, R.id.editTextCurrentPassword, Backend.PASSWORD);
        click(modify, R.id.buttonConfirm);
        waitForToast("修改成功");
        assertTrue(modify.isFinishing());
        assertEquals("success", Backend.json(Backend.post("/company/login", "username", newMobile,
                "password", Backend.PASSWORD)).get("status"));
    }

    @Test
    public void accountChangeSurvivesANetworkFailure() throws Exception {
        Backend.signInNewCompany();
        TabActivity tab = tabs(TabActivity.TAB_SETTINGS);
        click(tabView(tab, TabActivity.TAB_SETTINGS).findViewById(R.id.modifyAccount));
        ModifyAccountActivity modify = follow(tab, ModifyAccountActivity.class);
        type(modify, R.id.editTextUsername, Backend.mobile());
        click(modify, R.id.textViewFetchCaptcha);
        waitForToast("验证码已发送到您的手机上");
        type(modify, R.id.editTextCaptcha, smsCode(modify));
        type(modify, R.id.editTextCurrentPassword, Backend.PASSWORD);
        Config.SERVER_URL = "http://127.0.0.1:1";
        click(modify, R.id.buttonConfirm);
        waitForToast(BaseListener.DEFAULT_FAILURE_MESSAGE);
        assertFalse(modify.isFinishing());
    }

    @Test
    public void aboutFeedbackAndLogout() throws Exception {
        Backend.signInNewCompany();
        TabActivity tab = tabs(TabActivity.TAB_SETTINGS);
        click(tabView(tab, TabActivity.TAB_SETTINGS).findViewById(R.id.aboutUs));
        SettingActivity setting = follow(tab, SettingActivity.class);
        assertEquals(View.GONE, setting.findViewById(R.id.buttonClearCach).getVisibility());
        assertEquals(View.GONE, setting.findViewById(R.id.imageButtonChangePassword).getVisibility());
        click(setting, R.id.buttonAbout);
        assertEquals("http://mobile.app.example/static/about/index.html",
                shadowOf(setting).getNextStartedActivity().getStringExtra("url"));
        click(setting, R.id.buttonFeedback);
        QueryActivity feedback = follow(setting, QueryActivity.class);
        click(feedback, R.id.imageButtonSubmit);
        waitForToast("请输入内容");
        type(feedback, R.id.editTextContent, "希望增加简历导出");
        click(feedback, R.id.imageButtonSubmit);
        waitForToast("提交成功");
        click(setting, R.id.imageButtonLogout);
        answer("确认要退出吗?");
        assertNull(UserStorage.get().loadBusinessUser());
        assertNull(UserStorage.get().getCompany());
        assertTrue(setting.isFinishing() && tab.isFinishing());
        LoginActivity login = follow(setting, LoginActivity.class);
        assertTrue(texts(login.getSupportActionBar().getCustomView()).contains("企业登录"));
    }
}
