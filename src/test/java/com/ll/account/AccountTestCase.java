package com.ll.account;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ll.AppTestCase;
import com.ll.R;
import com.ll.ui.LoginActivity;
import com.ll.ui.tab.TabActivity;
import com.soldavio.model.User;
import com.soldavio.response.BaseResponse;
import com.soldavio.response.BusinessUserResponse;
import com.soldavio.response.UserResponse;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Accounts made through the server's endpoints, and the main tab screen as the host runs it: stopped while
 * a screen covers it, started again after.
 */
abstract class AccountTestCase extends AppTestCase {
    ActivityController<TabActivity> tabHost;

    /** A personal account (as the wizard makes it), with a password unless null. */
    static User register(String mobile, String password) throws Exception {
        User user = post(UserResponse.class, "/user/register", "mobile", mobile, "fullname", "张三",
                "photo", "", "birthday", "1990-01-02", "gender", "0").user;
        if (password != null) {
            post(BaseResponse.class, "/user/reset_password", "mobile", mobile, "password", password);
            user = post(UserResponse.class, "/user/login", "mobile", mobile, "password", password).user;
        }
        return user;
    }

    /** A registered personal user stored as the session, as a login leaves it. */
    static User signIn(String mobile, String password) throws Exception {
        return logIn(register(mobile, password));
    }

    /** A company account stored as the session, as an enterprise login leaves it. */
    static void signInCompany(String mobile, String password) throws Exception {
        post(BaseResponse.class, "/company/register", "mobile", mobile, "password", password, "company_name", "公司");
        logIn(post(BusinessUserResponse.class, "/company/login", "username", mobile, "password", password));
    }

    static boolean canLogin(String mobile, String password) throws Exception {
        return post(UserResponse.class, "/user/login", "mobile", mobile, "password", password).isSuccess();
    }

    static User serverUser(String mobile) throws Exception {
        return post(UserResponse.class, "/user/is_registered", "mobile", mobile).user;
    }

    TabActivity startTab() {
        tabHost = Robolectric.buildActivity(TabActivity.class, new Intent()).setup();
        return tabHost.get();
    }

    /** The tab screen goes to the back (its fragments unregister from the EventBus). */
    void coverTab() {
        tabHost.pause().stop();
    }

    static void clickTab(TabActivity tab, String label) {
        for (View v : tab.findViewById(R.id.tabBar).getTouchables()) {
            if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
                click(v);
                return;
            }
        }
        throw new AssertionError("no tab " + label);
    }

    /** The login screen as the "我" tab opens it when nobody is logged in. */
    LoginActivity loginFromMeTab() {
        clickTab(tabHost.get(), "我");
        coverTab();
        return follow(tabHost.get(), LoginActivity.class);
    }
}
