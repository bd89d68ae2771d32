package com.ll.profile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ll.App;
import com.ll.R;
import com.ll.ui.frameworks.WebActivity;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.friend.MessageConversationsActivity;
import com.ll.ui.tab.setting.FavouritePositionsActivity;
import com.ll.ui.tab.setting.MyFollowingsActivity;
import com.ll.ui.tab.setting.SettingActivity;
import com.ll.ui.tab.setting.TopicActivity;
import com.ll.ui.tab.setting.profile.UserDetailEditActivity;
import com.ll.ui.tab.work.WorkPositionApplyListActivity;
import com.soldavio.model.User;
import com.soldavio.storage.UserStorage;
import com.soldavio.ui.QueryActivity;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P1 the "我" tab, P12 settings, P14 the web pages of the personal side. */
public class WoTabTest extends ProfileTestCase {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void assertOpens(Activity tab, int id, Class<?> screen) {
        click(tab, id);
        assertEquals(screen.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void woTabShowsTheUserAndOpensEachItem() throws Exception {
        User friend = register("张三");
        User me = login("李四");
        call("/message/send", "from", friend._id, "to", me._id, "content", "你好");
        TabActivity tab = woTab();
        waitFor(() -> tab.findViewById(R.id.imageView_private_message).getVisibility() == View.VISIBLE);
        assertEquals("0", text(tab, R.id.credit));
        assertEquals("已完成", text(tab, R.id.completePercentage));
        assertEquals("26%", text(tab, R.id.completePercentageNum)); // 4 of 15 fields filled

        assertOpens(tab, R.id.buttonMyPosition, WorkPositionApplyListActivity.class);
        assertOpens(tab, R.id.creditLayout, WebActivity.class);
        assertOpens(tab, R.id.myProfileContainer, UserDetailEditActivity.class);
        assertOpens(tab, R.id.buttonWoDetail, UserDetailEditActivity.class);
        assertOpens(tab, R.id.buttonFavPositions, FavouritePositionsActivity.class);
        assertOpens(tab, R.id.buttonMyFollowing, MyFollowingsActivity.class);
        assertOpens(tab, R.id.buttonMyPrivateMessage, MessageConversationsActivity.class);
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.imageView_private_message).getVisibility());
        assertOpens(tab, R.id.buttonConfig, SettingActivity.class);
    }

    @Test
    public void unknownStoredUserGetsTheFailureToast() throws Exception {
        User me = register("王五");
        me._id = "00000000000000000000dead";
        UserStorage.get().saveUser(me);
        woTab();
        waitForToast("用户信息获取失败");
    }

    private static void assertPage(Activity web, String url, String title) {
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(texts(root(web)).contains(title));
    }

    @Test
    public void webPagesOpenTheirUrls() throws Exception {
        User me = login("赵六");
        TabActivity tab = woTab();
        click(tab, R.id.buttonMyJiFen);
        assertPage(follow(tab, WebActivity.class), "http://mobile.app.example/credit/index?user_id=" + me._id, "我的积分");
        click(tab, R.id.buttonMyTopic);
        TopicActivity topic = follow(tab, TopicActivity.class);
        assertTrue(topic.isFinishing());
        assertPage(follow(topic, WebActivity.class), "http://mobile.app.example/timeline/my_list?user_id=" + me._id + "&type=1", "我的话题");
        click(tab, R.id.buttonConfig);
        SettingActivity setting = follow(tab, SettingActivity.class);
        click(setting, R.id.buttonAbout);
        assertPage(follow(setting, WebActivity.class), "http://mobile.app.example/static/about/index.html", "关于我们");

    }

    @Test
    public void settingsClearTheCacheAndSendFeedback() throws Exception {
        login("周九");
        File temp = App.getOutputMediaTempFile(App.MEDIA_TYPE_IMAGE);
        assertTrue(temp.exists() || temp.createNewFile());
        TabActivity tab = woTab();
        click(tab, R.id.buttonConfig);
        SettingActivity setting = follow(tab, SettingActivity.class);
        assertTrue(text(setting, R.id.buttonClearCach).startsWith("清除缓存 "));
        assertEquals("当前版本 1.0", text(setting, R.id.textViewVersion));
        // no password set: no change of password; inviting contacts is off
        assertEquals(View.GONE, setting.findViewById(R.id.imageButtonChangePassword).getVisibility());
        assertEquals(View.GONE, setting.findViewById(R.id.buttonInviteContacts).getVisibility());
        click(setting, R.id.buttonClearCach);
        waitForToast("已清除缓存");
        assertFalse(temp.exists());

        click(setting, R.id.buttonFeedback);
        QueryActivity feedback = follow(setting, QueryActivity.class);
        assertTrue(texts(root(feedback)).contains("意见反馈"));
        click(feedback, R.id.imageButtonSubmit);
        waitForToast("请输入内容");
        type(feedback, R.id.editTextContent, "希望多些附近的工作");
        click(feedback, R.id.imageButtonSubmit);
        waitForToast("提交成功");
        assertTrue(feedback.isFinishing());
    }
}
