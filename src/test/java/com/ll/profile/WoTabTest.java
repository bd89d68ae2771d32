/*
 * Exercises the 我 tab and the screens it leads to against the test server. Setup goes through post
 * calls, the tab is opened with woTab, and each check either follows a started screen or reads its
 * list through the header-aware item helper. Lists and badges load asynchronously, so checks wait
 * for a row or view state before asserting. The favourites test also rebuilds its screen from the
 * started intent so it can test paging and recreation.
 */
package com.ll.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.ll.App;
import com.ll.R;
import com.ll.model.FriendUser;
import com.ll.model.WorkPositionApplies;
import com.ll.ui.frameworks.WebActivity;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.friend.MessageConversationActivity;
import com.ll.ui.tab.friend.MessageConversationsActivity;
import com.ll.ui.tab.setting.FavouritePositionsActivity;
import com.ll.ui.tab.setting.MyFollowingsActivity;
import com.ll.ui.tab.setting.SettingActivity;
import com.ll.ui.tab.setting.TopicActivity;
import com.ll.ui.tab.setting.profile.UserDetailEditActivity;
import com.ll.ui.tab.work.WorkDetailActivity;
import com.ll.ui.tab.work.WorkPositionApplyListActivity;
import com.soldavio.model.User;
import com.soldavio.storage.UserStorage;
import com.soldavio.ui.QueryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P1 the "我" tab, P9 another user's profile, P10 my followings, P11 favourite positions, P12 settings, P14 web pages. */
public class WoTabTest extends ProfileTestCase {

    /**
     * Clicks the view and checks that the given screen was the one started.
     */
    private static void assertOpens(Activity tab, int id, Class<?> screen) {
        click(tab, id);
        started(tab, screen);
    }

    @Test
    public void woTabShowsTheUserAndOpensEachItem() throws Exception {
        User friend = create("张三");
        User me = signInUser("李四");
        post("/message/send", "from", friend._id, "to", me._id, "content", "你好");
        TabActivity tab = woTab();
        // The message from the other user makes the private-message dot visible once the tab has
        // loaded.
        waitFor(() -> tab.findViewById(R.id.imageView_private_message).getVisibility() == View.VISIBLE);
        assertEquals("0", text(tab, R.id.credit));
        assertEquals("已完成", text(tab, R.id.completePercentage));
        // With 4 of 15 the exact share is 26.67%, and showing 26% means the value is cut rather
        // than rounded.
        assertEquals("26%", text(tab, R.id.completePercentageNum)); // 4 of 15 fields filled

        assertOpens(tab, R.id.buttonMyPosition, WorkPositionApplyListActivity.class);
        assertOpens(tab, R.id.creditLayout, WebActivity.class);
        assertOpens(tab, R.id.myProfileContainer, UserDetailEditActivity.class);
        assertOpens(tab, R.id.buttonWoDetail, UserDetailEditActivity.class);
        assertOpens(tab, R.id.buttonFavPositions, FavouritePositionsActivity.class);
        assertOpens(tab, R.id.buttonMyFollowing, MyFollowingsActivity.class);
        assertOpens(tab, R.id.buttonMyPrivateMessage, MessageConversationsActivity.class);
        // Opening the conversations screen hides the dot as INVISIBLE, which keeps its space,
        // rather than GONE.
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.imageView_private_message).getVisibility());
        assertOpens(tab, R.id.buttonConfig, SettingActivity.class);
    }

    @Test
    public void unknownStoredUserGetsTheFailureToast() throws Exception {
        User me = create("王五");
        // The stored user is given an id the server does not hold, so loading the tab's profile
        // fails.
        me._id = "00000000000000000000dead";
        UserStorage.get().saveUser(me);
        woTab();
        waitForToast("用户信息获取失败");
    }

    private static void assertPage(Activity web, String url, String title) {
        // Checks the URL the WebView loaded last, and that the page title appears on the screen.
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(texts(decor(web)).contains(title));
    }

    @Test
    public void webPagesOpenTheirUrls() throws Exception {
        User me = signInUser("赵六");
        TabActivity tab = woTab();
        click(tab, R.id.buttonMyJiFen);
        assertPage(follow(tab, WebActivity.class), "http://mobile.app.example/credit/index?user_id=" + me._id, "我的积分");
        click(tab, R.id.buttonMyTopic);
        // The topic entry passes through TopicActivity, which opens the web page itself with
        // type=1 appended.
        TopicActivity topic = follow(tab, TopicActivity.class);
        assertPage(follow(topic, WebActivity.class), "http://mobile.app.example/timeline/my_list?user_id=" + me._id + "&type=1", "我的话题");
        click(tab, R.id.buttonConfig);
        SettingActivity setting = follow(tab, SettingActivity.class);
        click(setting, R.id.buttonAbout);
        assertPage(follow(setting, WebActivity.class), "http://mobile.app.example/static/about/index.html", "关于我们");

    }

    @Test
    public void settingsClearTheCacheAndSendFeedback() throws Exception {
        signInUser("周九");
        // A media temp file is made first so cache clearing has a file to delete. The assertion
        // after clearing shows it was removed.
        File temp = App.getOutputMediaTempFile(App.MEDIA_TYPE_IMAGE);
        assertTrue(temp.exists() || temp.createNewFile());
        TabActivity tab = woTab();
        click(tab, R.id.buttonConfig);
        SettingActivity setting = follow(tab, SettingActivity.class);
        assertEquals("当前版本 1.0", text(setting, R.id.textViewVersion));
        assertEquals(View.GONE, setting.findViewById(R.id.imageButtonChangePassword).getVisibility()); // no password set
        click(setting, R.id.buttonClearCach);
        waitForToast("已清除缓存");
        assertFalse(temp.exists());

        click(setting, R.id.buttonFeedback);
        QueryActivity feedback = follow(setting, QueryActivity.class);
        assertTrue(texts(decor(feedback)).contains("意见反馈"));
        submitQuery(feedback, "希望多些附近的工作");
    }

    private static ListView list(Activity a) {
        return list(decor(a));
    }

    private static Object item(Activity a, int row) {
        return item(list(a), row);
    }

    /**
     * Follows each user through the server, opens the followings list, and waits until row
     * users.length - 1 holds a FriendUser, so that many users are listed.
     */
    private static MyFollowingsActivity followings(User me, User... users) throws Exception {
        for (User u : users) {
            post("/friendship/follow", "user_id", me._id, "follow_id", u._id);
        }
        TabActivity tab = woTab();
        click(tab, R.id.buttonMyFollowing);
        MyFollowingsActivity list = follow(tab, MyFollowingsActivity.class);
        waitFor(() -> item(list, users.length - 1) instanceof FriendUser);
        return list;
    }

    @Test
    public void followingsAreListedAndUnfollowed() throws Exception {
        User a = create("张三");
        User b = create("李四");
        User me = signInUser("王五");
        MyFollowingsActivity list = followings(me, a, b);
        // Worked order: 张三 was followed first and 李四 second, yet 李四 is row 0, so the latest follow
        // is listed first.
        assertEquals("李四", ((FriendUser) item(list, 0)).fullname);
        ListView lv = list(list);
        // A fresh view for the first row after the header is built from the adapter and its
        // unfollow button is clicked. The list's own row views are not used.
        lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv).findViewById(R.id.buttonUnfollow).performClick();
        waitForToast("取消关注成功");
        // Row 1 gone while row 0 is still a FriendUser means the list reloaded with one user left.
        waitFor(() -> item(list, 1) == null && item(list, 0) instanceof FriendUser);
        assertEquals("张三", ((FriendUser) item(list, 0)).fullname);
        lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv).findViewById(R.id.buttonUnfollow).performClick();
        // Unfollowing the last user leaves the empty-list text.
        waitFor(() -> find(decor(list), "还没有关注的人") != null);
    }

    @Test
    public void anotherUsersProfileOffersMessageFollowAndReport() throws Exception {
        User a = create("张三");
        // Gender 1 is set on the server, and the profile below shows it as 女.
        post("/user/update", "user_id", a._id, "gender", "1", "sig", "爱唱歌");
        User me = signInUser("王五");
        MyFollowingsActivity list = followings(me, a);
        tapRow(list(list), 0);
        UserDetailEditActivity profile = follow(list, UserDetailEditActivity.class);
        waitFor(() -> find(decor(profile), "爱唱歌") != null);
        assertTrue(texts(decor(profile)).contains("张三\n 女 "));
        assertTrue(profile.findViewById(R.id.operationContainer).isShown()); // no résumé, no empty album
        // With no résumé and no photos, neither the résumé header nor the album frame may be
        // shown.
        assertFalse(profile.findViewById(R.id.textViewHeader).isShown() || profile.findViewById(R.id.frameLayOutAlbum).isShown());

        click(profile, R.id.textViewAddFollow);
        // The user is already followed, so the first click is refused. After the server-side
        // unfollow, the same click succeeds.
        waitForToast("已经关注过了");
        post("/friendship/unfollow", "user_id", me._id, "follow_id", a._id);
        click(profile, R.id.textViewAddFollow);
        waitForToast("关注成功");

        click(profile, R.id.textViewReport);
        answer("确定要举报么?", DialogInterface.BUTTON_POSITIVE);
        waitForToast("提交成功");

        click(profile, R.id.textViewSendMessage);
        // The chat screen receives the user id as to and the name as title.
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(MessageConversationActivity.class.getName() + " " + a._id + " 张三",
                chat.getComponent().getClassName() + " " + chat.getStringExtra("to") + " " + chat.getStringExtra("title"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void favouritePositionsAreListedAndOpen() throws Exception {
        // A company is registered so there are positions to favourite; its id comes back under
        // company._id.
        Map<String, Object> company = (Map<String, Object>) post("/company/register", "mobile", newMobile(), "password",
                "123456", "company_name", "好饭店").get("company");
        User me = signInUser("钱七");
        TabActivity tab = woTab();
        click(tab, R.id.buttonFavPositions);
        FavouritePositionsActivity none = follow(tab, FavouritePositionsActivity.class);
        waitFor(() -> find(decor(none), "还没收藏任何职位哦") != null);
        // Twelve positions are favourited in order. 厨师 is added last and is expected as row 0.
        for (String name : new String[]{"帮厨1", "帮厨2", "帮厨3", "帮厨4", "帮厨5", "帮厨6", "帮厨7", "帮厨8", "帮厨9", "帮厨10", "服务员", "厨师"}) {
            Map<String, Object> p = (Map<String, Object>) post("/company/add_position", "company",
                    (String) company.get("_id"), "position_name", name).get("position");
            post("/favorite/position/add", "user_id", me._id, "position_id", (String) p.get("_id"));
        }
        click(tab, R.id.buttonFavPositions);
        // The started intent is built again through a controller so the test can recreate the
        // screen later.
        ActivityController<FavouritePositionsActivity> screen = Robolectric.buildActivity(FavouritePositionsActivity.class,
                started(tab, FavouritePositionsActivity.class)).setup();
        FavouritePositionsActivity favourites = screen.get();
        waitFor(() -> item(favourites, 1) instanceof WorkPositionApplies);
        WorkPositionApplies cook = (WorkPositionApplies) item(favourites, 0);
        assertEquals("厨师", cook.position.position_name);
        tapRow(list(favourites), 0);
        assertEquals("http://mobile.jobs.example/position/?type=1&id=" + cook.position_id,
                follow(favourites, WorkDetailActivity.class).getIntent().getStringExtra("url"));

        // pulled up from the rows further down: the next page comes in below them
        ListView lv = list(favourites);
        // Scrolling to row 8 and requiring a non-zero first visible row is what gives the later
        // position check its meaning.
        lv.setSelection(8);
        idle();
        int first = lv.getFirstVisiblePosition();
        assertTrue(first > 0);
        FavouritePositionsActivity.FavPositionFragment fragment = (FavouritePositionsActivity.FavPositionFragment)
                favourites.getSupportFragmentManager().findFragmentByTag("favourite_positions");
        // Pulling up loads the next page. Row 11 is the twelfth and last favourite, so the wait
        // ends once all twelve are listed.
        fragment.onPullUpToRefresh(fragment.getPullToRefreshListView());
        waitFor(() -> item(favourites, 11) instanceof WorkPositionApplies);
        idle();
        // An unchanged first visible row shows that appending the page kept the user's place.
        assertEquals(first, lv.getFirstVisiblePosition());

        // turned: one list again
        FavouritePositionsActivity turned = screen.recreate().get();
        waitFor(() -> item(turned, 1) instanceof WorkPositionApplies);
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.container)).getChildCount());
    }
}
