package com.ll.profile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ll.R;
import com.ll.model.FriendUser;
import com.ll.model.WorkPositionApplies;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.friend.MessageConversationActivity;
import com.ll.ui.tab.setting.FavouritePositionsActivity;
import com.ll.ui.tab.setting.MyFollowingsActivity;
import com.ll.ui.tab.setting.profile.UserDetailEditActivity;
import com.ll.ui.tab.work.WorkDetailActivity;
import com.soldavio.model.User;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P9 another user's profile, P10 my followings, P11 favourite positions. */
public class PeopleTest extends ProfileTestCase {

    private static ListView list(Activity a) {
        return list(root(a));
    }

    private static Object item(Activity a, int row) {
        return item(list(a), row);
    }

    private static void tapRow(Activity a, int row) {
        list(a).performItemClick(null, list(a).getHeaderViewsCount() + row, 0);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> followingsOnServer(User me) throws Exception {
        return (List<Map<String, Object>>) call("/friendship/followings", "user_id", me._id, "page", "1", "pageSize", "100").get("followings");
    }

    private static MyFollowingsActivity followings(User me, User... users) throws Exception {
        for (User u : users) {
            call("/friendship/follow", "user_id", me._id, "follow_id", u._id);
        }
        TabActivity tab = woTab();
        click(tab, R.id.buttonMyFollowing);
        MyFollowingsActivity list = follow(tab, MyFollowingsActivity.class);
        waitFor(() -> item(list, users.length - 1) instanceof FriendUser);
        return list;
    }

    @Test
    public void followingsAreListedAndUnfollowed() throws Exception {
        User a = register("张三");
        User b = register("李四");
        User me = login("王五");
        MyFollowingsActivity list = followings(me, a, b);
        assertEquals("李四", ((FriendUser) item(list, 0)).fullname);
        ListView lv = list(list);
        lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv).findViewById(R.id.buttonUnfollow).performClick();
        waitForToast("取消关注成功");
        waitFor(() -> item(list, 1) == null && item(list, 0) instanceof FriendUser);
        assertEquals("张三", ((FriendUser) item(list, 0)).fullname);
        assertEquals(1, followingsOnServer(me).size());
    }

    @Test
    public void emptyListsShowTheirTexts() throws Exception {
        login("赵六");
        TabActivity tab = woTab();
        click(tab, R.id.buttonMyFollowing);
        MyFollowingsActivity people = follow(tab, MyFollowingsActivity.class);
        waitFor(() -> find(root(people), "还没有关注的人") != null);
        click(tab, R.id.buttonFavPositions);
        FavouritePositionsActivity favourites = follow(tab, FavouritePositionsActivity.class);
        waitFor(() -> find(root(favourites), "还没收藏任何职位哦") != null);
    }

    @Test
    public void anotherUsersProfileOffersMessageFollowAndReport() throws Exception {
        User a = register("张三");
        call("/user/update", "user_id", a._id, "gender", "1", "sig", "爱唱歌");
        User me = login("王五");
        MyFollowingsActivity list = followings(me, a);
        tapRow(list, 0);
        UserDetailEditActivity profile = follow(list, UserDetailEditActivity.class);
        waitFor(() -> find(root(profile), "爱唱歌") != null);
        assertTrue(texts(root(profile)).contains(" 女 "));
        assertTrue(find(root(profile), "张三") != null);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.operationContainer).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.textViewHeader).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.frameLayOutAlbum).getVisibility());

        click(profile, R.id.textViewAddFollow);
        waitForToast("已经关注过了");
        call("/friendship/unfollow", "user_id", me._id, "follow_id", a._id);
        click(profile, R.id.textViewAddFollow);
        waitForToast("关注成功");
        assertEquals(a._id, ((Map<?, ?>) followingsOnServer(me).get(0).get("user")).get("_id"));

        click(profile, R.id.textViewReport);
        confirm("确定要举报么?");
        waitForToast("提交成功");

        click(profile, R.id.textViewSendMessage);
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(MessageConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(a._id, chat.getStringExtra("to"));
        assertEquals("张三", chat.getStringExtra("title"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void favouritePositionsAreListedAndOpen() throws Exception {
        Map<String, Object> company = (Map<String, Object>) call("/company/register", "mobile", newMobile(), "password",
                "123456", "company_name", "好饭店", "company_contact", "王经理").get("company");
        User me = login("钱七");
        for (String name : new String[]{"服务员", "厨师"}) {
            Map<String, Object> p = (Map<String, Object>) call("/company/add_position", "company",
                    (String) company.get("_id"), "position_name", name).get("position");
            call("/favorite/position/add", "user_id", me._id, "position_id", (String) p.get("_id"));
        }
        TabActivity tab = woTab();
        click(tab, R.id.buttonFavPositions);
        FavouritePositionsActivity favourites = follow(tab, FavouritePositionsActivity.class);
        assertTrue(texts(root(favourites)).contains("我收藏的职位"));
        waitFor(() -> item(favourites, 1) instanceof WorkPositionApplies);
        WorkPositionApplies cook = (WorkPositionApplies) item(favourites, 0);
        assertEquals("厨师", cook.position.position_name);
        tapRow(favourites, 0);
        Intent detail = shadowOf(favourites).getNextStartedActivity();
        assertEquals(WorkDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("http://mobile.jobs.example/position/?type=1&id=" + cook.position_id, detail.getStringExtra("url"));
    }
}
