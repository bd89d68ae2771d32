/*
 * Drives the personal-account password flows through the app's own screens: logging out, setting a
 * first password when an account with none logs out, resetting a forgotten password by SMS code,
 * and changing a password after the old one is checked. Each test starts with a fresh number from
 * newMobile, so accounts do not carry over between tests. Screens are reached as a user reaches
 * them, from the tab host down through each started activity. Results are handed back with
 * returnResult. Outcomes are checked in UserStorage and, through canLogin, by logging in again.
 */
package com.ll.account;

import android.app.AlertDialog;
import android.view.View;

import com.ll.R;
import com.ll.ui.LoginActivity;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.setting.ForgetPasswordActivity;
import com.ll.ui.tab.setting.PasswordResetActivity;
import com.ll.ui.tab.setting.PasswordSetActivity;
import com.ll.ui.tab.setting.SettingActivity;
import com.ll.ui.tab.setting.WoFragment;
import com.soldavio.storage.UserStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;
import roboguice.util.temp.Strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A3 log out, A7 forgot password, A8 set a password before logout, A9 change password. */
public class PasswordTest extends AccountTestCase {

    /** Settings as the "我" tab's 设置 item opens them (its click reaches WoFragment.onClick). */
    private SettingActivity settingsFromMeTab() {
        TabActivity tab = startTab();
        clickTab(tab, "我");
        // The "我" fragment is looked up by its tab tag and its onClick is called directly with the
        // settings button, which only works after clickTab has made that tab current.
        WoFragment wo = (WoFragment) tab.getSupportFragmentManager().findFragmentByTag(TabActivity.TAB_WO);
        wo.onClick(wo.getView().findViewById(R.id.buttonConfig));
        // The tab host is covered before following, as it is when Settings opens over it.
        coverTab();
        return follow(tab, SettingActivity.class);
    }

    @Test
    public void logoutKeepsTheNumberForTheNextLogin() throws Exception {
        String mobile = newMobile();
        signIn(mobile, "secret1");
        SettingActivity setting = settingsFromMeTab();
        // tabHost holds the tab host that settingsFromMeTab started, so the test can check below
        // that logout finishes it too.
        TabActivity tab = tabHost.get();
        click(setting, R.id.imageButtonLogout);
        answer("确认要退出吗?", AlertDialog.BUTTON_POSITIVE);
        // Confirming logout finishes Settings and the tab host and clears the stored user.
        assertTrue(setting.isFinishing());
        assertTrue(tab.isFinishing());
        assertNull(UserStorage.get().loadUser());

        // Logout relaunches the tab host; a fresh one is then started to check that the login
        // screen comes prefilled with the number that just logged out.
        assertEquals(TabActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        startTab();
        LoginActivity login = loginFromMeTab();
        assertEquals(mobile, text(login, R.id.editTextUsername));
    }

    @Test
    public void logoutWithoutPasswordSetsOneFirst() throws Exception {
        String mobile = newMobile();
        // A null password gives an account without one, which is why the change-password button is
        // hidden.
        signIn(mobile, null);
        SettingActivity setting = settingsFromMeTab();
        assertEquals(View.GONE, setting.findViewById(R.id.imageButtonChangePassword).getVisibility());
        click(setting, R.id.imageButtonLogout);
        answer("确认要退出吗?", AlertDialog.BUTTON_POSITIVE);
        // For such an account, confirming logout opens the set-password screen instead of logging
        // out at once.
        PasswordSetActivity set = follow(setting, PasswordSetActivity.class);
        assertEquals(mobile, text(set, R.id.editTextMobile));
        // The number is shown but cannot be edited.
        assertFalse(set.findViewById(R.id.editTextMobile).isEnabled());
        type(set, R.id.editTextPassword, "secret4");
        type(set, R.id.editTextPasswordAgain, "secret4");
        click(set, R.id.buttonSubmit);
        waitForDialog("密码设置成功");
        answer("密码设置成功", AlertDialog.BUTTON_POSITIVE);
        assertTrue(set.isFinishing());
        // The user is still stored after the password is set; the logout only completes once the
        // set screen's result reaches Settings.
        assertNotNull(UserStorage.get().loadUser());

        returnResult(setting, set);
        assertTrue(setting.isFinishing());
        assertNull(UserStorage.get().loadUser());
        // canLogin confirms the new password works for the number.
        assertTrue(canLogin(mobile, "secret4"));
    }

    @Test
    public void forgotPasswordResetsAndLogsIn() throws Exception {
        String mobile = newMobile();
        register(mobile, "secret1");
        startTab();
        LoginActivity login = loginFromMeTab();
        type(login, R.id.editTextUsername, mobile);
        click(login, R.id.textViewForgetPassword);
        // The screen is built through its own controller from the intent the login screen started,
        // so that it can be recreated below.
        ActivityController<ForgetPasswordActivity> screen = Robolectric.buildActivity(ForgetPasswordActivity.class,
                started(login, ForgetPasswordActivity.class)).setup();
        ForgetPasswordActivity forget = screen.get();
        assertEquals(mobile, text(forget, R.id.editTextUsername));
        click(forget, R.id.textViewFetchCaptcha);
        waitForToast("验证码已发送到您的手机上");
        // smsCode reads the code that was sent for this screen's number.
        type(forget, R.id.editTextCaptcha, smsCode(forget));
        forget = screen.recreate().get(); // turned: the code sent and the one typed stay
        assertEquals(mobile, text(forget, R.id.editTextUsername));
        click(forget, R.id.imageButtonNext);

        PasswordResetActivity reset = follow(forget, PasswordResetActivity.class);
        // When reached from a forgotten password, the old-password field is hidden.
        assertEquals(View.GONE, reset.findViewById(R.id.editTextPasswordOldContainer).getVisibility());
        type(reset, R.id.editTextPassword, "secret9");
        type(reset, R.id.editTextPasswordAgain, "secret9");
        click(reset, R.id.buttonSubmit);
        waitForFinish(reset);
        // The stored password is the MD5 of the new one.
        assertEquals(Strings.md5("secret9"), UserStorage.get().loadUser().password);
        // SLIPS A4: kept for the tabs that are stopped now
        assertNotNull(EventBus.getDefault().getStickyEvent(LoginActivity.LoginEvent.class));

        // The reset's result finishes the forgotten-password screen, and that screen's result logs
        // in: the login screen shows the success toast and finishes.
        returnResult(forget, reset);
        assertTrue(forget.isFinishing());
        returnResult(login, forget);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        // The old password no longer logs in.
        assertFalse(canLogin(mobile, "secret1"));
    }

    @Test
    public void changePasswordChecksTheOldOne() throws Exception {
        String mobile = newMobile();
        signIn(mobile, "secret1");
        SettingActivity setting = settingsFromMeTab();
        click(setting, R.id.imageButtonChangePassword);
        PasswordResetActivity change = follow(setting, PasswordResetActivity.class);
        // In change mode the submit button is hidden and the title bar's right button submits.
        assertEquals(View.GONE, change.findViewById(R.id.buttonSubmit).getVisibility());
        click(change, R.id.titleBtnRight);
        // An empty old password is refused first, and then a wrong one.
        assertEquals("请输入旧密码", ShadowToast.getTextOfLatestToast());
        type(change, R.id.editTextPasswordOld, "secret2");
        click(change, R.id.titleBtnRight);
        assertEquals("请输入正确的旧密码", ShadowToast.getTextOfLatestToast());

        type(change, R.id.editTextPasswordOld, "secret1");
        type(change, R.id.editTextPassword, "secret3");
        type(change, R.id.editTextPasswordAgain, "secret3");
        click(change, R.id.titleBtnRight);
        waitForFinish(change);
        assertEquals(Strings.md5("secret3"), UserStorage.get().loadUser().password);
        // The success toast appears on Settings only once the result comes back to it.
        returnResult(setting, change);
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        assertTrue(canLogin(mobile, "secret3"));
    }

    @Test
    public void newPasswordRulesAndUnknownNumber() throws Exception {
        String mobile = newMobile();
        signIn(mobile, null);
        SettingActivity setting = settingsFromMeTab();
        click(setting, R.id.imageButtonLogout);
        answer("确认要退出吗?", AlertDialog.BUTTON_POSITIVE);
        PasswordSetActivity set = follow(setting, PasswordSetActivity.class);
        // Submitting with nothing typed asks for a new password.
        click(set, R.id.buttonSubmit);
        assertEquals("请输入新密码", ShadowToast.getTextOfLatestToast());
        // "abc12" has five characters and is refused as shorter than six.
        type(set, R.id.editTextPassword, "abc12");
        click(set, R.id.buttonSubmit);
        assertEquals("密码应不小于6位，请重试", ShadowToast.getTextOfLatestToast());
        // "abc124" against "abc123" is refused as a mismatch.
        type(set, R.id.editTextPasswordAgain, "abc123");
        type(set, R.id.editTextPassword, "abc124");
        click(set, R.id.buttonSubmit);
        assertEquals("确认密码不一致，请重试", ShadowToast.getTextOfLatestToast());
        // Backing out of the set screen cancels the logout: Settings stays open and the user stays
        // stored.
        set.onBackPressed();
        returnResult(setting, set);
        assertFalse(setting.isFinishing());
        assertNotNull(UserStorage.get().loadUser());

        // forgetting the password of a number nobody registered
        UserStorage.get().saveUser(null);
        startTab();
        LoginActivity login = loginFromMeTab();
        // A fresh number that was never registered.
        type(login, R.id.editTextUsername, newMobile());
        click(login, R.id.textViewForgetPassword);
        ForgetPasswordActivity forget = follow(login, ForgetPasswordActivity.class);
        click(forget, R.id.textViewFetchCaptcha);
        // Fetching a code is refused as the number is unregistered, so Next is also refused for
        // want of a code, and no screen is started.
        waitForToast("手机号未注册");
        click(forget, R.id.imageButtonNext);
        assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(forget).getNextStartedActivity());
    }
}
