package com.ll.enterprise;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.ll.AppTestCase;
import com.ll.R;
import com.ll.ui.IdentityActivity;
import com.ll.ui.LoginActivity;
import com.ll.ui.tab.TabActivity;
import com.soldavio.storage.UserStorage;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** E1-E8: the company account, from the identity choice to logging out. */
public class AccountTest extends AppTestCase {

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
        Fragment positions = tab.getSupportFragmentManager().findFragmentByTag(TabActivity.TAB_POSITIONS);
        assertTrue(texts(positions.getView()).contains("职位管理"));
    }
}
