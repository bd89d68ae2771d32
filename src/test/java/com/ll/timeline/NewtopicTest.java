/*
 * Drives the new-topic screen through the test base's helpers. The screen is opened from the
 * timeline title bar or from its static starter. Each input check is tripped in turn, an uploaded
 * picture is attached through the media picker's result, and the topic is published. The newest
 * activity is then read back from the server's feed to check what was stored. Failure paths cover
 * a refusal from the server and a missing stored user, and a last test opens the ask-for-help
 * screen for a user stored with no title.
 */
package com.ll.timeline;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ll.friend.SocialTestCase;
import com.ll.Config;
import com.ll.R;
import com.ll.ui.media.MediaPickActivity;
import com.ll.ui.tab.TabActivity;
import com.soldavio.model.User;
import com.soldavio.storage.UserStorage;
import com.soldavio.ui.AskHelpActivity;
import com.soldavio.ui.NewtopicActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** T6: a new topic from the timeline's title bar, with a picture or tied to a position; its checks and failures. T7 ask for help. */
public class NewtopicTest extends SocialTestCase {

    /**
     * Reads the first activity on page 1 of the latest feed, which the tests take to be the one
     * just published.
     */
    private static Map<?, ?> newestActivity() throws Exception {
        return (Map<?, ?>) ((List<?>) post("/timeline/latest", "page", "1").get("activities")).get(0);
    }

    /**
     * Presses submit and checks that the given message was among the toasts shown, not necessarily
     * the latest one.
     */
    private static void submitAndExpect(NewtopicActivity topic, String toast) {
        click(topic, R.id.titleBtnRight);
        // the timeline below may toast too: look for ours among those shown
        assertTrue(toast, ShadowToast.showedToast(toast));
    }

    @Test
    public void publishWithAPictureFromTheTimeline() throws Exception {
        locate(30.5, 114.3);
        logIn(create("发帖人"));
        TabActivity tab = openTab(TabActivity.TAB_TIMELINE).get();
        click(tab(tab, TabActivity.TAB_TIMELINE, null).getView().findViewById(R.id.subTitleBar).findViewById(R.id.titleBtnRight));
        NewtopicActivity topic = follow(tab, NewtopicActivity.class);

        // Empty content fails first. With a 21-character title and short content, the title
        // message is the one asserted, and the under-five-characters message appears only once the
        // title is fixed.
        submitAndExpect(topic, "亲，多写几个字吧");
        type(topic, R.id.editTopicContent, "二十一个字的标题二十一个字的标题二十一个字");
        type(topic, R.id.editTextContent, "太短了");
        submitAndExpect(topic, "请输入少于20个字的标题");
        type(topic, R.id.editTopicContent, "找工作");
        submitAndExpect(topic, "请输入不少于5个字的内容");

        // The picture is uploaded over HTTP first, so the picker's result can hand back a key the
        // server knows.
        String key = (String) send("/media/upload", "image/jpeg", new byte[]{1, 2, 3}).get("key");
        click(topic, R.id.imageButtonUpload);
        Intent pick = shadowOf(topic).getNextStartedActivityForResult().intent;
        assertEquals(MediaPickActivity.class.getName(), pick.getComponent().getClassName());
        // The picker's result carries the key and the media type, which the screen attaches to the
        // topic.
        shadowOf(topic).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("key", key).putExtra("media_type", "image"));

        type(topic, R.id.editTextContent, "武汉找焊工活");
        click(topic, R.id.titleBtnRight);
        // After the success toast the screen finishes itself.
        waitForToast("提交成功");
        assertTrue(topic.isFinishing());
        // the feeds reload; the three pages take the sticky event (SLIPS T1)
        row(list(tab(tab, TabActivity.TAB_TIMELINE, "LATEST").getView()), "武汉找焊工活");
        // Once the latest page shows the new row, no sticky new-topic event remains on the bus.
        assertNull(EventBus.getDefault().getStickyEvent(NewtopicActivity.NewtopicEvent.class));
        Map<?, ?> published = newestActivity();
        Map<?, ?> object = (Map<?, ?>) published.get("object");
        assertEquals("武汉找焊工活", object.get("description"));
        assertEquals("找工作", object.get("title"));
        // The stored file URL is the server address plus /media/ plus the uploaded key.
        assertEquals(Config.SERVER_URL + "/media/" + key, ((Map<?, ?>) ((List<?>) object.get("files")).get(0)).get("file_url"));
        // The position set by locate at the start travels with the activity as its gps latitude.
        assertEquals(30.5, (Double) ((Map<?, ?>) published.get("gps")).get("latitude"), 1e-6);
    }

    @Test
    public void publishTiedToAPosition() throws Exception {
        locate(30.5, 114.3);
        logIn(create("问工作的人"));
        Activity host = start(TabActivity.class, new Intent());
        // no screen calls this starter (JOBS T6)
        NewtopicActivity.actionNewtopic(host, "{\"title\":\"焊工 月薪6000\",\"content\":\"\",\"position_id\":\"p-77\"}");
        NewtopicActivity topic = follow(host, NewtopicActivity.class);
        assertEquals("大伙帮我看看这个工作怎么样？给点意见呗。", ((TextView) topic.findViewById(R.id.editTextContent)).getText().toString());
        click(topic, R.id.titleBtnRight);
        waitForToast("提交成功");
        assertEquals("p-77", ((Map<?, ?>) ((Map<?, ?>) newestActivity().get("object")).get("extra")).get("position_id"));
    }

    @Test
    public void refusedPublishAndMissingUser() throws Exception {
        locate(30.5, 114.3);
        User ghost = create("不存在的人");
        ghost._id = "000000000000000000000000";
        logIn(ghost);
        NewtopicActivity topic = start(NewtopicActivity.class, new Intent());
        type(topic, R.id.editTextContent, "被拒绝的话题");
        click(topic, R.id.titleBtnRight);
        // After the server's refusal, the submit button is enabled again and the screen stays
        // open.
        waitForToast("提交失败：请先登录");
        assertTrue(topic.findViewById(R.id.titleBtnRight).isEnabled());
        assertFalse(topic.isFinishing());

        // no stored user: nothing is sent (SLIPS T4)
        UserStorage.get().saveUser(null);
        submitAndExpect(topic, "请先登录");
        // The pause and idle give any request time to finish. The latest toast is still the login
        // prompt, so no submit result followed it.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertTrue(topic.findViewById(R.id.titleBtnRight).isEnabled());
    }

    @Test
    public void askForHelpOpensForAPersonWithoutATitle() throws Exception {
        User me = create("没填职位的人");
        me.title = null; // stored with no title at all
        logIn(me);
        // no screen calls this starter (JOBS T7)
        AskHelpActivity ask = start(AskHelpActivity.class, new Intent().putExtra("activity_id", "a-1"));
        // With no title stored, the title view shows the prompt to choose a position.
        assertEquals("请选择职位", text(ask, R.id.textView_title));
    }
}
