/*
 * Feeds the app push payloads by broadcasting the push service's intent on the main looper, then
 * checks the effects on the tab screen, notifications and stored user. Logins go through the real
 * login screen, so the installation id is sent as the device token for both a user and a company
 * account.
 */
package com.ll.services;

import com.ll.work.WorkTestCase;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.avos.avoscloud.AVInstallation;
import com.ll.R;
import com.ll.ui.LoginActivity;
import com.ll.ui.enterprise.ClientType;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.work.MyWorkActivity;
import com.soldavio.storage.UserStorage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** X1, X2: the push token sent at login, and push messages turned into flags, badges and a forced logout. */
public class PushTest extends WorkTestCase {

    /** What the push service's broadcast carries. */
    static void push(String type, String alert) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.avos.UPDATE_STATUS").putExtra("com.avos.avoscloud.Channel", "public")
                .putExtra("com.avos.avoscloud.Data", "{\"type\":\"" + type + "\",\"alert\":\"" + alert + "\"}"));
        // Idling runs the receiver before returning, so callers can assert its effects at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void login(LoginActivity login, String mobile, String password) throws Exception {
        type(login, R.id.editTextUsername, mobile);
        type(login, R.id.editTextPassword, password);
        click(login, R.id.imageButtonLogin);
        waitForToast("登录成功");
    }

    @SuppressWarnings("unchecked")
    @Test
    public void deviceTokenSentAtLogin() throws Exception {
        // This installation id is what the server should record as device_token after each login.
        final String token = AVInstallation.getCurrentInstallation().getInstallationId();
        final String mobile = newMobile();
        post("/user/register", "mobile", mobile, "fullname", "推送者", "birthday", "1990-01-02", "gender", "1");
        // Setting a password through reset_password lets the login screen sign in with secret1.
        post("/user/reset_password", "mobile", mobile, "password", "secret1");
        login(start(LoginActivity.class, new Intent()), mobile, "secret1");
        waitFor(() -> token.equals(((Map<String, Object>) post("/user/is_registered", "mobile", mobile).get("user"))
                .get("device_token")));

        final String boss = newMobile();
        post("/company/register", "mobile", boss, "password", "secret1", "company_name", "推送公司", "files", "[]");
        // Switching the client type before the second login makes the login act for a company,
        // whose record is then read from /company/is_registered.
        UserStorage.get().setClientType(ClientType.ENTERPRISE);
        login(start(LoginActivity.class, new Intent()), boss, "secret1");
        waitFor(() -> token.equals(((Map<String, Object>) post("/company/is_registered", "mobile", boss).get("user"))
                .get("device_token")));
    }

    @Test
    public void pushSetsTheBadgeAndForcesALogout() throws Exception {
        signInUser("收推送");
        TabActivity tab = start(TabActivity.class, new Intent());
        // The dot sits in the title area of the tab's content view and starts hidden for a fresh
        // user.
        View dot = tab.findViewById(R.id.tabContent).findViewById(R.id.titleRightNewMessage);
        assertEquals(View.GONE, dot.getVisibility());

        push("POSITION_OFFERED", "宁波港向您发来了橄榄枝");
        assertEquals(View.VISIBLE, dot.getVisibility());
        List<Notification> shown = shadowOf((NotificationManager) tab.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // The newest notification carries the alert as its content text.
        assertEquals("宁波港向您发来了橄榄枝", shadowOf(shown.get(shown.size() - 1)).getContentText());
        push("REPLY_ARRIVED", "有人回复了你");
        assertEquals(View.VISIBLE, dot.getVisibility());

        // opening my work clears the work flags
        tab.findViewById(R.id.tabContent).findViewById(R.id.titleBtnRight).performClick();
        assertTrue(shadowOf(tab).getNextStartedActivity().getComponent().getClassName().equals(MyWorkActivity.class.getName()));
        assertEquals(View.GONE, dot.getVisibility());

        push("USER_LOGOUT", "您的账号在其他设备登录");
        // A logout push shows the expired-login toast, removes the stored user and finishes the
        // tab.
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertNull(UserStorage.get().loadUser());
        assertTrue(tab.isFinishing());
    }
}
