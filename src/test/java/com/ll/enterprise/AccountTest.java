/*
 * Walks a company account through the enterprise screens: choosing the business identity and
 * logging in, signing up with a password and filling in the company detail, editing that detail
 * from the settings tab, submitting verification and resubmitting it after a rejection, changing
 * the password and the account's mobile, and the about, feedback and logout items. Most tests
 * begin with openSettings, which signs in a new company and opens the settings tab. fromSettings
 * relies on the root and tab that openSettings leaves behind: it clicks a button under root and
 * follows the screen started from tab. Results are checked against the business user and company
 * kept in UserStorage, and after the mobile change with a direct login request.
 */
package com.ll.enterprise;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import com.ll.Config;
import com.ll.R;
import com.ll.manager.UserHistoryManager;
import com.ll.model.BusinessUser;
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
    /** A button of the settings tab (E5) and the screen it opens. */
    private <T extends Activity> T fromSettings(int button, Class<T> screen) {
        // root is the shown tab's view, and tab is the host that starts the screen.
        click(root.findViewById(button));
        return follow(tab, screen);
    }

    private void openSettings() throws Exception {
        signInNewCompany();
        open(TabActivity.TAB_SETTINGS);
        // The settings tab is showing once its title appears in root's shown text.
        assertTrue(shown(root).contains("设置\n"));
    }

    private static Company company() {
        return UserStorage.get().getCompany();
    }

    @Test
    public void businessLoginOpensTheEnterpriseTabs() throws Exception {
        String mobile = newMobile();
        company(mobile, "登录测试公司");
        // The identity screen is started with an empty intent, as at launch.
        IdentityActivity identity = start(IdentityActivity.class, new Intent());
        click(identity, R.id.business);
        LoginActivity login = follow(identity, LoginActivity.class);
        type(login, R.id.editTextUsername, mobile);
        type(login, R.id.editTextPassword, "wrong-password");
        click(login, R.id.imageButtonLogin);
        // A wrong password is refused before the right one logs in.
        waitForToast("用户名或密码错误，请重试");
        type(login, R.id.editTextPassword, PASSWORD);
        click(login, R.id.imageButtonLogin);
        waitForToast("登录成功");
        // Only here does tab come from the test's own login rather than from openSettings.
        tab = follow(login, TabActivity.class);
        // The tab bar shows the three enterprise tabs in this order.
        assertEquals("职位\n人才\n设置\n", shown(tab.findViewById(R.id.tabBar)));
        assertTrue(shown(tab(tab, TabActivity.TAB_POSITIONS, null).getView()).contains("职位管理"));
    }

    @Test
    public void signUpNeedsAPasswordThenRegistersTheCompany() throws Exception {
        // a company left stored by an earlier account must not turn the sign-up into its update
        String oldCompanyId = signInNewCompany();
        // Only the business user is cleared, so the company signed in above is still stored when
        // sign-up starts.
        UserStorage.get().saveBusinessUser(null);
        LoginActivity login = start(LoginActivity.class, new Intent());
        click(login, R.id.imageButtonSignUp);
        SignUpActivity signUp = follow(login, SignUpActivity.class);
        String mobile = newMobile();
        type(signUp, R.id.editTextUsername, mobile);
        click(signUp, R.id.textViewFetchCaptcha);
        waitForToast("验证码已发送到您的手机上");
        type(signUp, R.id.editTextCaptcha, smsCode(signUp));
        ((CheckBox) signUp.findViewById(R.id.checkedTextView)).setChecked(true);
        click(signUp, R.id.titleBtnRight);
        // Without a password, sign-up is refused and no sign-up parameters are stored.
        waitForToast("请输入密码");
        assertNull(UserStorage.get().getBusinessSignUpParams());
        type(signUp, R.id.editTextPassword, PASSWORD);
        click(signUp, R.id.titleBtnRight);
        // Sign-up finishes and opens the company form, which completes the registration.
        waitFor(signUp::isFinishing);
        CompanyDetailEditActivity form = follow(signUp, CompanyDetailEditActivity.class);
        fill(form, "公司名称", "新注册公司");
        click(row(form, "所在地区"));
        // The area picker opens three nested lists: the first item in each of the first two, and
        // the second in the last.
        chooseItem(0);
        chooseItem(0);
        chooseItem(1);
        fill(form, "详细地址", "长安街1号");
        // The intro row's first child opens a text screen, and its result fills the intro.
        click(row(form, "公司介绍").getChildAt(0));
        QueryActivity intro = follow(form, QueryActivity.class);
        type(intro, R.id.editTextContent, "一家好公司");
        click(intro, R.id.titleBtnRight);
        returnResult(form, intro);
        fill(form, "联系人", "李经理");
        click(form, R.id.titleBtnRight);
        // The form needs a picture before it is submitted.
        waitForToast("请选择公司图片或Logo");
        click(form, R.id.imageButtonUpload);
        pickPhoto(form);
        click(form, R.id.titleBtnRight);
        waitFor(form::isFinishing);
        assertEquals("新注册公司", company().company_name);
        // A new company id shows that the sign-up created a company rather than updating the one
        // already stored.
        assertNotEquals(oldCompanyId, company()._id);
        assertEquals(mobile, UserStorage.get().loadBusinessUser().username);
        // Finishing the form also starts the tab host.
        started(form, TabActivity.class);
    }

    @Test
    public void settingsTabEditsTheCompanyDetail() throws Exception {
        openSettings();
        CompanyDetailEditActivity form = fromSettings(R.id.info, CompanyDetailEditActivity.class);
        // The form opens filled with the stored company's address and name.
        see(form, "中关村大街1号");
        assertEquals("橄榄餐饮", value(form, "公司名称"));
        // An empty address is refused.
        fill(form, "详细地址", "");
        click(form, R.id.titleBtnRight);
        waitForToast("请输入详细地址");
        fill(form, "详细地址", "知春路2号");
        click(form, R.id.imageButtonUpload);
        pickPhoto(form);
        click(form, R.id.titleBtnRight);
        waitFor(form::isFinishing);
        assertEquals("知春路2号", company().company_address);
        // The picked photo brings the company's files to two.
        assertEquals(2, company().files.length);
    }

    private static void submitProofs(CompanyVerifyActivity verify) throws Exception {
        see(verify, "上传企业营业执照和经办人身份证");
        // Both proofs are picked before submitting; the status then becomes "1", and reopening the
        // screen shows the review as pending.
        click(verify, R.id.certificateContainer);
        pickPhoto(verify);
        click(verify, R.id.identityContainer);
        pickPhoto(verify);
        click(verify, R.id.titleBtnRight);
        waitFor(verify::isFinishing);
        assertEquals("1", company().authenticate_status);
    }

    @Test
    public void verificationIsSubmittedRejectedAndResubmitted() throws Exception {
        openSettings();
        CompanyVerifyActivity verify = fromSettings(R.id.certificate, CompanyVerifyActivity.class);
        see(verify, "公司名称：橄榄餐饮");
        // Submitting with no proofs is refused.
        click(verify, R.id.titleBtnRight);
        waitForToast("请上传认证材料");
        submitProofs(verify);
        see(fromSettings(R.id.certificate, CompanyVerifyActivity.class), "企业认证审核中...");
        // The test server rejects the verification with a reason, which the screen shows the next
        // time it opens.
        server.reviewCompany(company()._id, false, "执照不清晰");
        verify = fromSettings(R.id.certificate, CompanyVerifyActivity.class);
        see(verify, "企业审核未通过\n原因：执照不清晰");
        // On a rejected verification the right button finishes this screen and opens a new one,
        // where the proofs are submitted again.
        click(verify, R.id.titleBtnRight);
        assertTrue(verify.isFinishing());
        submitProofs(follow(verify, CompanyVerifyActivity.class));
    }

    @Test
    public void passwordAndAccountMobileAreChanged() throws Exception {
        openSettings();
        PasswordResetActivity reset = fromSettings(R.id.modifyPassword, PasswordResetActivity.class);
        // A wrong old password is refused.
        type(reset, R.id.editTextPasswordOld, "not-mine");
        click(reset, R.id.titleBtnRight);
        waitForToast("请输入正确的旧密码");
        type(reset, R.id.editTextPasswordOld, PASSWORD);
        type(reset, R.id.editTextPassword, "newpass1");
        type(reset, R.id.editTextPasswordAgain, "newpass1");
        click(reset, R.id.titleBtnRight);
        waitFor(reset::isFinishing);
        // The success toast appears only once the reset's result reaches the tab host.
        returnResult(tab, reset);
        waitForToast("修改密码成功");
        assertEquals(Strings.md5("newpass1"), UserStorage.get().loadBusinessUser().password);

        ModifyAccountActivity modify = fromSettings(R.id.modifyAccount, ModifyAccountActivity.class);
        String mobile = newMobile();
        type(modify, R.id.editTextUsername, mobile);
        click(modify, R.id.textViewFetchCaptcha);
        waitForToast("验证码已发送到您的手机上");
        type(modify, R.id.editTextCaptcha, smsCode(modify));
        type(modify, R.id.editTextCurrentPassword, "newpass1");
        // The server URL is kept and pointed at a local port with nothing listening, so the
        // confirm request fails with the default failure message; it is restored afterwards.
        String url = Config.SERVER_URL;
        Config.SERVER_URL = "http://127.0.0.1:1";
        click(modify, R.id.buttonConfirm);
        waitForToast(BaseListener.DEFAULT_FAILURE_MESSAGE);
        Config.SERVER_URL = url;
        // A failed request leaves the screen open.
        assertFalse(modify.isFinishing());
        // The old password is now rejected as the account's current password.
        type(modify, R.id.editTextCurrentPassword, PASSWORD);
        click(modify, R.id.buttonConfirm);
        waitForToast("当前账号密码错误");
        type(modify, R.id.editTextCurrentPassword, "newpass1");
        click(modify, R.id.buttonConfirm);
        waitForToast("修改成功");
        assertTrue(modify.isFinishing());
        // A direct login request with the new mobile and the new password succeeds.
        assertTrue(post(String.class, "/company/login", "username", mobile, "password", "newpass1").contains("success"));
        // the password is changed for the account's new mobile
        assertEquals(mobile, fromSettings(R.id.modifyPassword, PasswordResetActivity.class).getIntent().getStringExtra("mobile"));
    }

    @Test
    public void aboutFeedbackAndLogout() throws Exception {
        openSettings();
        SettingActivity setting = fromSettings(R.id.aboutUs, SettingActivity.class);
        // The cache-clearing button is hidden for companies.
        assertEquals(View.GONE, setting.findViewById(R.id.buttonClearCach).getVisibility());
        click(setting, R.id.buttonRate);
        Intent rate = shadowOf(setting).getNextStartedActivity();
        // Rating opens a chooser that wraps a market link for the app's package.
        assertEquals(Intent.ACTION_CHOOSER, rate.getAction());
        assertEquals(Uri.parse("market://details?id=com.ll"), ((Intent) rate.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        click(setting, R.id.buttonAbout);
        // About opens a page whose url extra ends with the about path.
        assertTrue(shadowOf(setting).getNextStartedActivity().getStringExtra("url").endsWith("/static/about/index.html"));
        click(setting, R.id.buttonFeedback);
        submitQuery(follow(setting, QueryActivity.class), "希望增加简历导出");
        // Kept before logout, to compare with the login history afterwards.
        BusinessUser account = UserStorage.get().loadBusinessUser();
        click(setting, R.id.imageButtonLogout);
        answer("确认要退出吗?", DialogInterface.BUTTON_POSITIVE);
        // Logout clears the stored business user and company, finishes Settings and the tab host,
        // and opens the business login screen.
        assertNull(UserStorage.get().loadBusinessUser());
        // the login history keeps the account without its password fields
        BusinessUser kept = UserHistoryManager.getInstance().getBusinessUser(account._id);
        assertEquals(account.username, kept.username);
        assertNull(kept.password);
        assertNull(kept.pwdori);
        assertNull(company());
        assertTrue(setting.isFinishing() && tab.isFinishing());
        see(follow(setting, LoginActivity.class), "企业登录");
    }
}
