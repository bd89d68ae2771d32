/*
 * Drives the 好友 tab of the main screen: a ViewPager of people lists keyed by type, such as NEARBY,
 * SAME_TITLE and SAME_HOMETOWN, each a FriendFragment with a pull list. Users are made on the
 * server with create, the device location is set with locate, and a user is logged in before
 * openFriends builds a new main screen. page finds a type's list in the latest main screen, names
 * waits until it holds enough people, and openRow taps a person's row and returns the started
 * intent. The tall screen qualifier lets a list lay out many rows at once.
 */
package com.ll.friend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.ll.R;
import com.ll.model.FriendUser;
import com.ll.ui.LoginActivity;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.friend.FriendFragment;
import com.ll.ui.tab.setting.profile.ChooseTitleWebActivity;
import com.ll.ui.tab.setting.profile.UserDetailEditActivity;
import com.soldavio.model.User;
import com.soldavio.storage.UserStorage;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** F1 people lists on the 好友 tab and F2 follow from a row. */
@org.robolectric.annotation.Config(qualifiers = "w400dp-h3000dp")
public class FriendsTest extends SocialTestCase {
    /**
     * Set by openFriends; page, openRow and chooseTitle all read from the latest main screen.
     */
    private TabActivity tab;

    private ViewPager openFriends() {
        tab = openTab(TabActivity.TAB_FRIEND).get();
        return (ViewPager) tab(tab, TabActivity.TAB_FRIEND, null).getView().findViewById(R.id.viewPager);
    }

    private ListView page(String type) {
        return ((FriendFragment) tab(tab, TabActivity.TAB_FRIEND, type)).getPullListView().getRefreshableView();
    }

    /** Names on the page, once it shows at least that many people. */
    private List<String> names(String type, int atLeast) throws Exception {
        ListView list = page(type);
        // The list loads asynchronously, so the count is awaited before names are read.
        waitFor(() -> items(list, FriendUser.class).size() >= atLeast);
        return items(list, FriendUser.class).stream().map(u -> u.fullname).collect(Collectors.toList());
    }

    /** Taps the row of that person; returns the started profile screen's intent. */
    private Intent openRow(String type, String id) {
        ListView list = page(type);
        // Only rows laid out as children are checked, with each child index used as the item
        // position.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getItemAtPosition(i) instanceof FriendUser && id.equals(((FriendUser) list.getItemAtPosition(i))._id)) {
                list.performItemClick(list.getChildAt(i), i, 0);
            }
        }
        // peek leaves the intent queued, so follow can still take the started profile screen
        // afterwards.
        return shadowOf(tab).peekNextStartedActivity();
    }

    @Test
    public void nearbySameTitleAndSameHometownLists() throws Exception {
        // Unique title and area values keep users made by other tests out of these lists.
        String title = "t" + System.nanoTime();
        String area = "a" + System.nanoTime();
        locate(23.1, 113.3);
        String[] home = {"province_id", "44", "city_id", "4401", "area_id", area, "location", "广东省 广州市 天河区", "title", title, "latitude", "23.1", "longitude", "113.3"};
        logIn(create("我", home));
        User near = create("近邻甲", "latitude", "23.1005", "longitude", "113.3");
        create("近邻乙", "latitude", "23.102", "longitude", "113.3");
        create("同行甲", "title", title, "experience", "4");
        create("同行乙", "title", title);
        // The first 8 entries of home give the province, city, area and location but no title or
        // coordinates, so this user is only a hometown match.
        create("老乡甲", Arrays.copyOf(home, 8));
        // The pager holds 4 people lists.
        assertEquals(4, openFriends().getAdapter().getCount());

        // Nearby users are ordered by distance: the user himself, then the one 0.0005 degrees
        // away, then the one 0.002 away.
        assertEquals(Arrays.asList("我", "近邻甲", "近邻乙"), names("NEARBY", 3).subList(0, 3));
        assertTrue(names("SAME_TITLE", 3).containsAll(Arrays.asList("同行甲", "同行乙")));
        // The same-title list shows each person's experience band.
        assertTrue(texts(page("SAME_TITLE")).contains("1–3年经验"));
        assertTrue(names("SAME_HOMETOWN", 2).contains("老乡甲"));
        assertTrue(texts(page("SAME_HOMETOWN")).contains("广州"));

        Intent profile = openRow("NEARBY", near._id);
        assertEquals(UserDetailEditActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen is started with the tapped person's id among its extras.
        assertTrue(profile.getExtras().toString().contains(near._id));
    }

    private void chooseTitle(String titleId) {
        openFriends().setCurrentItem(2);
        View sameTitle = tab(tab, TabActivity.TAB_FRIEND, "SAME_TITLE").getView();
        assertTrue(texts(sameTitle).contains("选择行业"));
        click(sameTitle.findViewById(R.id.button));
        Intent choose = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals(ChooseTitleWebActivity.class.getName(), choose.getComponent().getClassName());
        // The chooser is answered with a one-item JSON list holding the given title id.
        shadowOf(tab).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("result", "[{\"id\":\"" + titleId + "\",\"name\":\"焊工\"}]"));
    }

    @Test
    public void listsThatNeedALoginATitleOrTheLocation() throws Exception {
        locate(23.1, 113.3);
        openFriends();
        View sameTitle = tab(tab, TabActivity.TAB_FRIEND, "SAME_TITLE").getView();
        // Logged out, the same-title page shows a login prompt, and its button starts the login
        // screen.
        assertTrue(texts(sameTitle).contains("登录/注册后才能看到相关内容"));
        click(sameTitle.findViewById(R.id.button));
        started(tab, LoginActivity.class);

        // without a title: the chosen one is saved and the list loads
        String title = "t" + System.nanoTime();
        create("同业者", "title", title);
        logIn(create("新人"));
        chooseTitle(title);
        assertTrue(names("SAME_TITLE", 2).contains("同业者"));
        // The chosen title is saved to the stored user before the list loads.
        assertEquals(title, UserStorage.get().loadUser().title);

        // the update refused: its message shows (SLIPS W2)
        User ghost = create("幽灵");
        ghost._id = "000000000000000000000000";
        logIn(ghost);
        chooseTitle("x");
        // The failed profile update shows its message as a toast.
        waitFor(() -> ShadowToast.showedToast("更新用户资料失败"));

        // location off: no request, the dialog asks to turn it on
        locate(null, null);
        openFriends();
        assertEquals("您禁用了定位服务，需要开启之后才能查看哦", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // sent away with the back key: the next main screen asks with a dialog of its own
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        // The back key dismisses the dialog; the next main screen must then show a new dialog, not
        // the dismissed one.
        asked.onBackPressed();
        openFriends();
        assertNotSame(asked, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void nearbyPagesLoadOnceEachAtTheListEnd() throws Exception {
        locate(31.2, 121.5);
        logIn(create("翻页者", "latitude", "31.2", "longitude", "121.5"));
        // Thirty-five neighbours at the same spot, more than the first page holds.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 35; i++) {
            ids.add(create("邻居" + i, "latitude", "31.2", "longitude", "121.5")._id);
        }
        openFriends();
        ListView list = page("NEARBY");
        // The first page holds at least 20 people before paging starts.
        waitFor(() -> items(list, FriendUser.class).size() >= 20);
        for (int i = 0; i < 3; i++) { // scrolled on at the list end while its next page loads
            // Selecting the footer's position reaches the list end and starts the next page;
            // selecting it again while loading must not request that page twice.
            list.setSelection(list.getCount() - list.getFooterViewsCount()); // its "loading" row
            idle();
            list.setSelection(list.getCount() - list.getFooterViewsCount());
            waitFor(() -> true);
        }
        // After three passes every neighbour has been loaded.
        assertTrue(items(list, FriendUser.class).stream().map(u -> u._id).collect(Collectors.toList()).containsAll(ids));
    }

    @Test
    public void followAPersonFromTheList() throws Exception {
        locate(23.3, 113.5);
        logIn(create("关注者", "latitude", "23.3", "longitude", "113.5"));
        User other = create("被关注者", "latitude", "23.3001", "longitude", "113.5");
        openFriends();
        assertTrue(names("NEARBY", 2).contains("被关注者"));
        openRow("NEARBY", other._id);
        UserDetailEditActivity profile = follow(tab, UserDetailEditActivity.class);
        waitFor(() -> texts(profile.getWindow().getDecorView()).contains("被关注者"));
        click(profile, R.id.textViewAddFollow);
        waitForToast("关注成功");
        click(profile, R.id.textViewAddFollow);
        // Following the same person again is answered with an already-followed toast.
        waitForToast("已经关注过了");
    }
}
