package com.ll.timeline;

import android.app.Activity;
import android.content.Intent;

import com.ll.App;
import com.ll.AppTestCase;
import com.ll.Config;
import com.ll.R;
import com.ll.friend.People;
import com.ll.ui.media.MediaPickActivity;
import com.ll.ui.tab.TabActivity;
import com.soldavio.model.User;
import com.soldavio.ui.NewtopicActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** T6: a new topic from the timeline's title bar, with a picture or tied to a position; its checks and failures. */
public class NewtopicTest extends AppTestCase {

    @SuppressWarnings("unchecked")
    private static Map<String, Object> newestActivity() throws Exception {
        return ((List<Map<String, Object>>) People.post("/timeline/latest", "page", "1").get("activities")).get(0);
    }

    @Test
    public void publishWithAPictureFromTheTimeline() throws Exception {
        People.locate(30.5, 114.3);
        User me = People.logIn(People.create("发帖人"));
        TabActivity tab = start(TabActivity.class, new Intent());
        tab.findViewById(R.id.tabBar).findViewWithTag(TabActivity.TAB_TIMELINE).performClick();
        click(tab, R.id.tabBar);
        tab.getSupportFragmentManager().findFragmentByTag(TabActivity.TAB_TIMELINE).getView()
                .findViewById(R.id.subTitleBar).findViewById(R.id.titleBtnRight).performClick();
        NewtopicActivity topic = follow(tab, NewtopicActivity.class);

        click(topic, R.id.titleBtnRight);
        assertEquals("亲，多写几个字吧", ShadowToast.getTextOfLatestToast());
        type(topic, R.id.editTopicContent, "一个超过二十个字的标题一个超过二十个字的标题啊");
        type(topic, R.id.editTextContent, "太短了");
        click(topic, R.id.titleBtnRight);
        assertEquals("请输入少于20个字的标题", ShadowToast.getTextOfLatestToast());
        type(topic, R.id.editTopicContent, "找工作");
        click(topic, R.id.titleBtnRight);
        assertEquals("请输入不少于5个字的内容", ShadowToast.getTextOfLatestToast());

        String key = (String) App.getObjectMapper().readValue(People.send("/media/upload", "image/jpeg", new byte[]{1, 2, 3}), Map.class).get("key");
        click(topic, R.id.imageButtonUpload);
        Intent pick = shadowOf(topic).getNextStartedActivityForResult().intent;
        assertEquals(MediaPickActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(topic).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("key", key).putExtra("media_type", "image"));

        type(topic, R.id.editTextContent, "大家好，我在武汉找焊工的活");
        click(topic, R.id.titleBtnRight);
        waitForToast("提交成功");
        assertTrue(topic.isFinishing());

        Map<String, Object> published = newestActivity();
        Map<?, ?> object = (Map<?, ?>) published.get("object");
        assertEquals("大家好，我在武汉找焊工的活", object.get("description"));
        assertEquals("找工作", object.get("title"));
        assertEquals(Config.SERVER_URL + "/media/" + key, ((Map<?, ?>) ((List<?>) object.get("files")).get(0)).get("file_url"));
        assertEquals(me._id, ((Map<?, ?>) published.get("actor")).get("id"));
        assertEquals(30.5, (Double) ((Map<?, ?>) published.get("gps")).get("latitude"), 1e-6);
    }

    @Test
    public void publishTiedToAPosition() throws Exception {
        People.locate(30.5, 114.3);
        People.logIn(People.create("问工作的人"));
        Activity host = start(TabActivity.class, new Intent());
        NewtopicActivity.actionNewtopic(host, "{\"title\":\"焊工 月薪6000\",\"content\":\"\",\"position_id\":\"p-77\"}");
        NewtopicActivity topic = follow(host, NewtopicActivity.class);
        assertEquals("大伙帮我看看这个工作怎么样？给点意见呗。", ((android.widget.TextView) topic.findViewById(R.id.editTextContent)).getText().toString());
        click(topic, R.id.titleBtnRight);
        waitForToast("提交成功");
        assertEquals("p-77", ((Map<?, ?>) ((Map<?, ?>) newestActivity().get("object")).get("extra")).get("position_id"));
    }

    @Test
    public void refusedPublishAndMissingUser() throws Exception {
        People.locate(30.5, 114.3);
        User ghost = People.create("不存在的人");
        ghost._id = "000000000000000000000000";
        People.logIn(ghost);
        NewtopicActivity topic = start(NewtopicActivity.class, new Intent());
        type(topic, R.id.editTextContent, "这条不会被接受的话题");
        click(topic, R.id.titleBtnRight);
        waitForToast("提交失败：请先登录");
        assertTrue(topic.findViewById(R.id.titleBtnRight).isEnabled());
        assertFalse(topic.isFinishing());

        // no stored user: nothing is sent (SLIPS T4)
        com.soldavio.storage.UserStorage.get().saveUser(null);
        click(topic, R.id.titleBtnRight);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertTrue(topic.findViewById(R.id.titleBtnRight).isEnabled());
    }
}
