/*
 * Drives the app's start-up path under Robolectric with the inherited start, follow and click
 * helpers, each following a screen into the activity it started. A first start passes the main
 * screen, the intro pager and the identity choice, and the stored client type decides whether the
 * tab screen or the enterprise login comes next. Other tests check that the version check offers a
 * newer version until it is cancelled. They also check which fragment each tab-bar entry shows for
 * a personal or company session, and that a logged-out personal tab asks for a login instead.
 */
package com.ll;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.ll.ui.HelperActivity;
import com.ll.ui.IdentityActivity;
import com.ll.ui.LoginActivity;
import com.ll.ui.MainActivity;
import com.ll.ui.enterprise.ClientType;
import com.ll.ui.enterprise.tab.positions.PositionsFragment;
import com.ll.ui.enterprise.tab.settings.SettingsFragment;
import com.ll.ui.enterprise.tab.talents.TalentsListFragment;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.discover.DiscoveryFragment;
import com.ll.ui.tab.friend.FriendPagerFragment;
import com.ll.ui.tab.setting.WoFragment;
import com.ll.ui.tab.timeline.TimelinePagerFragment;
import com.ll.ui.tab.work.WorkPositionFragment;
import com.soldavio.response.BusinessUserResponse;
import com.soldavio.response.UserResponse;
import com.soldavio.storage.UserStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S1-S6: splash, intro pages, identity choice, version check and the main tab screen of each client type. */
public class StartTest extends AppTestCase {

    /**
     * Idling the main looper for one second lets MainActivity finish itself and start
     * HelperActivity, which the assertion and follow then check.
     */
    private IdentityActivity firstStartToIdentity() {
        MainActivity main = start(MainActivity.class, new Intent());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(main.isFinishing());
        HelperActivity helper = follow(main, HelperActivity.class);
        // swiping past the last picture leads on
        ((ViewPager) helper.findViewById(R.id.pager)).setCurrentItem(3);
        // Idling runs the messages queued by the page change, so HelperActivity's next activity
        // start is recorded before follow looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return follow(helper, IdentityActivity.class);
    }

    @Test
    public void firstStartChoosesPersonalThenLaterStartsGoStraightToTabs() {
        IdentityActivity identity = firstStartToIdentity();
        // The personal button stores ClientType.PERSONAL before the tab screen opens, which the
        // next assertion reads back.
        click(identity, R.id.personal);
        assertEquals(ClientType.PERSONAL, UserStorage.get().getClientType());
        TabActivity tab = follow(identity, TabActivity.class);
        // TabActivity.instance must point at the screen just followed.
        assertEquals(tab, TabActivity.instance);

        // the intro was seen: the next start passes the helper straight on to the tab screen
        MainActivity main = start(MainActivity.class, new Intent());
        // Same one-second idle as on the first start, here with the intro already marked as seen.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        HelperActivity helper = follow(main, HelperActivity.class);
        follow(helper, TabActivity.class);
    }

    @Test
    public void businessIdentityOpensEnterpriseLogin() {
        IdentityActivity identity = firstStartToIdentity();
        click(identity, R.id.business);
        assertEquals(ClientType.ENTERPRISE, UserStorage.get().getClientType());
        LoginActivity login = follow(identity, LoginActivity.class);
        assertTrue(texts(login.getWindow().getDecorView()).contains("企业登录"));
    }

    @Test
    public void versionCheckOffersANewerVersionUntilCancelled() throws Exception {
        // Setting the installed versionName to "0.9" makes the server's version 1.0 count as
        // newer, so the login screen offers an update.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.ll").versionName = "0.9";
        start(LoginActivity.class, new Intent());
        // The dialog does not appear synchronously with start, so waitFor polls until Robolectric
        // records an alert dialog.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("发现新版本 1.0"));
        // The negative button cancels the offer, and idling runs its click handling before the
        // second start.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Clearing the recorded dialog means the final null check sees only what the second start
        // shows.
        ShadowAlertDialog.reset();
        start(LoginActivity.class, new Intent());
        // The sleep leaves the version check time to finish before idling, so a missing dialog
        // means it was suppressed and not merely late.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Clicks the tab at index, runs pending fragment transactions so the switch happens now, and
     * looks up the fragment by the tab view's tag, which must be a String. It passes only when
     * that fragment has the expected type and is visible.
     */
    private static void assertTab(TabActivity tab, int index, Class<? extends Fragment> expected) {
        View tabView = ((ViewGroup) tab.findViewById(R.id.tabBar)).getChildAt(index);
        tabView.performClick();
        tab.getSupportFragmentManager().executePendingTransactions();
        Fragment shown = tab.getSupportFragmentManager().findFragmentByTag((String) tabView.getTag());
        assertTrue(expected.isInstance(shown) && shown.isVisible());
    }

    @Test
    public void personalTabsOpenTheirFragments() throws Exception {
        String mobile = newMobile();
        // The registered user is saved as the session, so the personal tabs open their fragments
        // instead of asking for a login.
        UserResponse r = post(UserResponse.class, "/user/register", "mobile", mobile, "fullname", "张三",
                "birthday", "1990-01-01", "gender", "0", "photo", "");
        UserStorage.get().saveUser(r.user);
        TabActivity tab = start(TabActivity.class, new Intent());
        // Tabs are visited from index 4 down to 0, so every tab is a switch away from the one
        // shown before it.
        assertTab(tab, 4, WoFragment.class);
        assertTab(tab, 3, DiscoveryFragment.class);
        assertTab(tab, 2, FriendPagerFragment.class);
        assertTab(tab, 1, TimelinePagerFragment.class);
        assertTab(tab, 0, WorkPositionFragment.class);
    }

    @Test
    public void loggedOutPersonalTabAsksForLoginFirst() {
        TabActivity tab = start(TabActivity.class, new Intent());
        ((ViewGroup) tab.findViewById(R.id.tabBar)).getChildAt(4).performClick();
        // With no stored user, the "wo" tab starts LoginActivity carrying pending_tab_id "wo" and
        // adds no fragment under that tag.
        Intent login = shadowOf(tab).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("wo", login.getStringExtra("pending_tab_id"));
        assertEquals(null, tab.getSupportFragmentManager().findFragmentByTag("wo"));
    }

    @Test
    public void enterpriseTabsOpenTheirFragmentsWithTitleBars() throws Exception {
        String mobile = newMobile();
        BusinessUserResponse r = post(BusinessUserResponse.class, "/company/register", "mobile", mobile,
                "password", "123456", "company_name", "测试公司", "files", "[]");
        // logIn stores the company session, so the tab bar has the three enterprise tabs checked
        // below.
        logIn(r);
        TabActivity tab = start(TabActivity.class, new Intent());
        assertTab(tab, 2, SettingsFragment.class);
        assertTab(tab, 1, TalentsListFragment.class);
        assertTab(tab, 0, PositionsFragment.class);
        // After the last assertTab, tabContent holds PositionsFragment, whose title bar text
        // includes "发布职位".
        String shown = texts(tab.findViewById(R.id.tabContent));
        assertTrue(shown, shown.contains("发布职位"));
        assertFalse(tab.isFinishing());
    }
}
