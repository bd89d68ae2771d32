package com.ll.friend;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.ll.AppTestCase;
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
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** F1 people lists on the 好友 tab and F2 follow from a row. */
@org.robolectric.annotation.Config(qualifiers = "w400dp-h3000dp")
public class FriendsTest extends AppTestCase {
    private TabActivity tab;

    private ViewPager openFriends() {
        tab = start(TabActivity.class, new Intent());
        tab.findViewById(R.id.tabBar).findViewWithTag(TabActivity.TAB_FRIEND).performClick();
        click(tab, R.id.tabBar);
        return (ViewPager) friendsView().findViewById(R.id.viewPager);
    }

    private View friendsView() {
        return tab.getSupportFragmentManager().findFragmentByTag(TabActivity.TAB_FRIEND).getView();
    }

    private FriendFragment page(String type) {
        Fragment pager = tab.getSupportFragmentManager().findFragmentByTag(TabActivity.TAB_FRIEND);
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f instanceof FriendFragment && type.equals(f.getArguments().getString("type"))) {
                return (FriendFragment) f;
            }
        }
        throw new AssertionError("no page " + type);
    }

    /** Names on the page, once it shows at least that many people. */
    private static List<String> names(FriendFragment page, final int atLeast) throws Exception {
        final ListView list = page.getPullListView().getRefreshableView();
        final List<String> out = new ArrayList<>();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                out.clear();
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (list.getAdapter().getItem(i) instanceof FriendUser) {
                        out.add(((FriendUser) list.getAdapter().getItem(i)).fullname);
                    }
                }
                return out.size() >= atLeast;
            }
        });
        return out;
    }

    @Test
    public void nearbySameTitleAndSameHometownLists() throws Exception {
        String title = "t" + System.nanoTime();
        String area = "a" + System.nanoTime();
        People.locate(23.1, 113.3);
        String[] home = {"province_id", "440000", "city_id", "440100", "area_id", area, "location", "广东省 广州市 天河区"};
        User me = People.logIn(People.create("我", concat(home, "title", title, "latitude", "23.1", "longitude", "113.3")));
        People.create("近邻甲", "latitude", "23.1005", "longitude", "113.3");
        People.create("近邻乙", "latitude", "23.102", "longitude", "113.3");
        People.create("同行甲", "title", title, "experience", "4");
        People.create("同行乙", "title", title);
        People.create("老乡甲", home);
        ViewPager pager = openFriends();
        assertEquals(4, pager.getAdapter().getCount());

        List<String> nearby = names(page("NEARBY"), 3);
        assertEquals("我", nearby.get(0));
        assertEquals("近邻甲", nearby.get(1));
        assertEquals("近邻乙", nearby.get(2));
        assertTrue(names(page("SAME_TITLE"), 3).containsAll(java.util.Arrays.asList("同行甲", "同行乙", "我")));
        assertTrue(names(page("SAME_HOMETOWN"), 2).containsAll(java.util.Arrays.asList("老乡甲", "我")));
        assertTrue(texts(page("SAME_TITLE").getView()).contains("1–3年经验"));

        ListView list = page("NEARBY").getPullListView().getRefreshableView();
        int row = list.getHeaderViewsCount() + 1;
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, 0);
        Intent profile = shadowOf(tab).getNextStartedActivity();
        assertEquals(UserDetailEditActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getExtras().toString().contains(((FriendUser) list.getAdapter().getItem(row))._id));
        assertEquals(me._id, UserStorage.get().getUserId());
    }

    private static String[] concat(String[] a, String... b) {
        String[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @Test
    public void listsThatNeedALoginATitleOrTheLocation() throws Exception {
        People.locate(23.1, 113.3);
        ViewPager pager = openFriends();
        View sameTitle = page("SAME_TITLE").getView();
        assertTrue(texts(sameTitle).contains("登录/注册后才能看到相关内容"));
        click(sameTitle.findViewById(R.id.button));
        assertEquals(LoginActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());

        // logged in without a title: choose one, the profile is updated and the list loads
        String title = "t" + System.nanoTime();
        People.create("同业者", "title", title);
        People.logIn(People.create("新人"));
        pager = openFriends();
        pager.setCurrentItem(2);
        sameTitle = page("SAME_TITLE").getView();
        assertTrue(texts(sameTitle).contains("选择行业"));
        click(sameTitle.findViewById(R.id.button));
        Intent choose = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals(ChooseTitleWebActivity.class.getName(), choose.getComponent().getClassName());
        shadowOf(tab).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("result", "[{\"id\":\"" + title + "\",\"name\":\"焊工\"}]"));
        assertTrue(names(page("SAME_TITLE"), 2).contains("同业者"));
        assertEquals(title, UserStorage.get().loadUser().title);

        // the update refused: its message shows (SLIPS W2)
        User ghost = People.create("幽灵");
        ghost._id = "000000000000000000000000";
        People.logIn(ghost);
        pager = openFriends();
        pager.setCurrentItem(2);
        click(page("SAME_TITLE").getView().findViewById(R.id.button));
        choose = shadowOf(tab).getNextStartedActivityForResult().intent;
        shadowOf(tab).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("result", "[{\"id\":\"x\",\"name\":\"焊工\"}]"));
        waitForToast("更新用户资料失败");

        // location off: no request, the dialog asks to turn it on
        People.locate(null, null);
        openFriends();
        assertEquals("您禁用了定位服务，需要开启之后才能查看哦",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static void click(View v) {
        v.performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void followAPersonFromTheList() throws Exception {
        People.locate(23.3, 113.5);
        People.logIn(People.create("关注者", "latitude", "23.3", "longitude", "113.5"));
        User other = People.create("被关注者", "latitude", "23.3001", "longitude", "113.5");
        openFriends();
        FriendFragment nearby = page("NEARBY");
        assertTrue(names(nearby, 2).contains("被关注者"));
        ListView list = nearby.getPullListView().getRefreshableView();
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof FriendUser && other._id.equals(((FriendUser) list.getAdapter().getItem(i))._id)) {
                row = i;
            }
        }
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, 0);
        final UserDetailEditActivity profile = follow(tab, UserDetailEditActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return texts(profile.getWindow().getDecorView()).contains("被关注者");
            }
        });
        click(profile, R.id.textViewAddFollow);
        waitForToast("关注成功");
        click(profile, R.id.textViewAddFollow);
        waitForToast("已经关注过了");
    }
}
