package com.ll.profile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ll.App;
import com.ll.R;
import com.ll.ui.AgreementActivity;
import com.ll.ui.LoginActivity;
import com.ll.ui.SignUpActivity;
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
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P1 the "我" tab, P14 the web pages of the personal side. */
public class WoTabTest extends ProfileTestCase {

    private static void assertOpens(Activity tab, int id, Class<?> screen) {
        click(tab, id);
        Intent next = shadowOf(tab).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    @Test
    public void woTabShowsTheUserAndOpensEachItem() throws Exception {
        User friend = register("张三");
        User me = login("李四");
        post("/message/send", "from", friend._id, "to", me._id, "content", "你好");
        final TabActivity tab = woTab();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tab.findViewById(R.id.imageView_private_message).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("0", ((TextView) tab.findViewById(R.id.credit)).getText().toString());
        assertEquals("已完成", ((TextView) tab.findViewById(R.id.completePercentage)).getText().toString());
        assertEquals("26%", ((TextView) tab.findViewById(R.id.completePercentageNum)).getText().toString());

        assertOpens(tab, R.id.buttonMyPosition, WorkPositionApplyListActivity.class);
        assertOpens(tab, R.id.creditLayout, WebActivity.class);
        assertOpens(tab, R.id.buttonMyJiFen, WebActivity.class);
        assertOpens(tab, R.id.myProfileContainer, UserDetailEditActivity.class);
        assertOpens(tab, R.id.buttonWoDetail, UserDetailEditActivity.class);
        assertOpens(tab, R.id.buttonFavPositions, FavouritePositionsActivity.class);
        assertOpens(tab, R.id.buttonMyTopic, TopicActivity.class);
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

    private static String loadedUrl(Activity web) {
        return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void webPagesOpenTheirUrls() throws Exception {
        User me = login("赵六");
        TabActivity tab = woTab();
        click(tab, R.id.buttonMyJiFen);
        WebActivity credit = follow(tab, WebActivity.class);
        assertEquals("http://mobile.app.example/credit/index?user_id=" + me._id, loadedUrl(credit));
        assertTrue(texts(root(credit)).contains("我的积分"));

        click(tab, R.id.buttonMyTopic);
        TopicActivity topic = follow(tab, TopicActivity.class);
        assertTrue(topic.isFinishing());
        WebActivity topics = follow(topic, WebActivity.class);
        assertEquals("http://mobile.app.example/timeline/my_list?user_id=" + me._id + "&type=1", loadedUrl(topics));
        assertTrue(texts(root(topics)).contains("我的话题"));

        click(tab, R.id.buttonConfig);
        SettingActivity setting = follow(tab, SettingActivity.class);
        click(setting, R.id.buttonAbout);
        WebActivity about = follow(setting, WebActivity.class);
        assertEquals("http://mobile.app.example/static/about/index.html", loadedUrl(about));
        assertTrue(texts(root(about)).contains("关于我们"));
    }

    @Test
    public void agreementOpensFromSignUp() {
        TabActivity tab = start(TabActivity.class, new Intent());
        clickText(tab.findViewById(R.id.tabBar), "我");
        LoginActivity login = follow(tab, LoginActivity.class);
        click(login, R.id.imageButtonSignUp);
        SignUpActivity signUp = follow(login, SignUpActivity.class);
        click(signUp, R.id.textAgreement);
        AgreementActivity agreement = follow(signUp, AgreementActivity.class);
        assertTrue(texts(root(agreement)).length() > 0);
    }

    @Test
    public void settingsClearTheCacheAndSendFeedback() throws Exception {
        login("周九");
        File temp = App.getOutputMediaTempFile(App.MEDIA_TYPE_IMAGE);
        assertTrue(temp.exists() || temp.createNewFile());
        TabActivity tab = woTab();
        click(tab, R.id.buttonConfig);
        SettingActivity setting = follow(tab, SettingActivity.class);
        assertTrue(((TextView) setting.findViewById(R.id.buttonClearCach)).getText().toString().startsWith("清除缓存 "));
        assertTrue(((TextView) setting.findViewById(R.id.textViewVersion)).getText().toString().contains("1.0"));
        // no password set: no change of password; inviting contacts is off
        assertEquals(View.GONE, setting.findViewById(R.id.imageButtonChangePassword).getVisibility());
        assertEquals(View.GONE, setting.findViewById(R.id.buttonInviteContacts).getVisibility());
        click(setting, R.id.buttonClearCach);
        waitForToast("已清除缓存");
        assertTrue(!temp.exists());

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
