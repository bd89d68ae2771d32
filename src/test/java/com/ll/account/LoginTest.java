/*
 * Drives the login screen as the "我" tab opens it, with the tab host paused and stopped while it
 * is covered and resumed afterwards. Accounts are made through the server's endpoints before the
 * screens are touched. Tests cover a successful personal login and its effects on storage, the
 * EventBus and the returned result, and switching between personal and enterprise login both ways.
 * They also cover the username prefill after a company logout, and the toasts and recovery prompt
 * that follow failed logins.
 */
package com.ll.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;

import com.ll.R;
import com.ll.manager.UserHistoryManager;
import com.ll.ui.LoginActivity;
import com.ll.ui.enterprise.ClientType;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.setting.ForgetPasswordActivity;
import com.ll.ui.tab.setting.SettingActivity;
import com.soldavio.model.User;
import com.soldavio.storage.UserStorage;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A1 log in, A2 switch identity, the login prefill, and the login's failure rules. */
public class LoginTest extends AccountTestCase {

    /**
     * Resetting toasts first means waitForToast can only be satisfied by a toast raised after this
     * click.
     */
    private static void failLogin(LoginActivity login, String toast) throws Exception {
        ShadowToast.reset();
        click(login, R.id.imageButtonLogin);
        waitForToast(toast);
    }

    @Test
    public void loginFromMeTabShowsMeTab() throws Exception {
        String mobile = newMobile();
        register(mobile, "secret1");
        TabActivity tab = startTab();
        // loginFromMeTab stops the tab host, so the tab's fragments are unregistered while the
        // login runs.
        LoginActivity login = loginFromMeTab();
        assertEquals("个人登录", text(login, R.id.titleText));
        type(login, R.id.editTextUsername, mobile);
        type(login, R.id.editTextPassword, "secret1");
        click(login, R.id.imageButtonLogin);
        waitForToast("登录成功");

        assertTrue(login.isFinishing());
        assertEquals(mobile, UserStorage.get().loadUser().mobile);
        assertEquals(ClientType.PERSONAL, UserStorage.get().getClientType());
        assertNotNull(EventBus.getDefault().getStickyEvent(LoginActivity.LoginEvent.class));
        // The login finishes with RESULT_OK; returnResult hands it to the tab, and restarting the
        // host adds the "wo" fragment.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        returnResult(tab, login);
        tabHost.start().resume();
        assertNotNull(tab.getSupportFragmentManager().findFragmentByTag(TabActivity.TAB_WO));
    }

    @Test
    public void switchIdentityBothWays() {
        startTab();
        // No session is stored here, so the "我" tab leads to the personal login.
        LoginActivity personal = loginFromMeTab();
        assertEquals("我是企业用户", text(personal, R.id.changeIdentityHint));
        // The hint on the personal login switches the stored type to ENTERPRISE and finishes,
        // starting a login in enterprise mode.
        click(personal, R.id.changeIdentityHint);
        assertTrue(personal.isFinishing());
        assertEquals(ClientType.ENTERPRISE, UserStorage.get().getClientType());

        LoginActivity business = follow(personal, LoginActivity.class);
        assertEquals("企业登录", text(business, R.id.titleText));
        assertEquals(View.GONE, business.findViewById(R.id.imageViewAvatar).getVisibility());
        // From the enterprise login the hint goes back to PERSONAL and opens the tab screen, whose
        // personal tab bar includes "工作".
        click(business, R.id.changeIdentityHint);
        assertEquals(ClientType.PERSONAL, UserStorage.get().getClientType());
        TabActivity again = follow(business, TabActivity.class);
        assertTrue(texts(again.findViewById(R.id.tabBar)).contains("工作"));
    }

    /** SLIPS A3: a company logout no longer takes the place of the last personal user in the prefill. */
    @Test
    public void prefillKeepsLastPersonalUserAfterCompanyLogout() throws Exception {
        // The personal user is written to the login history before the company session replaces
        // the stored session.
        User last = register(newMobile(), "secret1");
        UserHistoryManager.getInstance().saveUser(last._id, last);
        signInCompany(newMobile(), "secret2");

        TabActivity companyTab = startTab();
        clickTab(companyTab, "设置");
        click(companyTab, R.id.aboutUs);
        SettingActivity setting = follow(companyTab, SettingActivity.class);
        click(setting, R.id.imageButtonLogout);
        // Confirming the logout dialog clears the stored company user and starts the login screen.
        answer("确认要退出吗?", AlertDialog.BUTTON_POSITIVE);
        assertNull(UserStorage.get().loadBusinessUser());

        LoginActivity business = follow(setting, LoginActivity.class);
        click(business, R.id.changeIdentityHint);
        // The switch starts TabActivity, and startTab then builds a fresh host for it, since the
        // recorded intent is not launched.
        assertEquals(TabActivity.class.getName(), shadowOf(business).getNextStartedActivity().getComponent().getClassName());
        startTab();
        LoginActivity login = loginFromMeTab();
        // The prefill shows the earlier personal user even though the company account logged out
        // last.
        assertEquals(last.mobile, text(login, R.id.editTextUsername));
    }

    @Test
    public void loginFailuresToastAndEveryFourthOffersRecovery() throws Exception {
        String mobile = newMobile();
        register(mobile, "secret1");
        startTab();
        LoginActivity login = loginFromMeTab();
        // Empty fields give their toasts directly on the click, without waiting.
        click(login, R.id.imageButtonLogin);
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.editTextUsername, mobile);
        click(login, R.id.imageButtonLogin);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        // Failures counted here: wrong password (1), unregistered number twice (2, 3), wrong
        // password again (4).
        type(login, R.id.editTextPassword, "secret2");
        failLogin(login, "密码错误，请重试");
        type(login, R.id.editTextUsername, newMobile());
        failLogin(login, "该手机号未注册");
        failLogin(login, "该手机号未注册");
        // After the third failure the latest dialog is still the progress dialog, so no recovery
        // prompt has appeared, and no user was stored.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertNull(UserStorage.get().loadUser());

        type(login, R.id.editTextUsername, mobile);
        failLogin(login, "密码错误，请重试");
        // The fourth failure asks whether to recover the password; accepting opens
        // ForgetPasswordActivity with the typed mobile filled in, while the login stays open.
        answer("登录失败，是否找回密码", AlertDialog.BUTTON_POSITIVE);
        ForgetPasswordActivity forget = follow(login, ForgetPasswordActivity.class);
        assertEquals(mobile, text(forget, R.id.editTextUsername));
        assertFalse(login.isFinishing());
    }
}
