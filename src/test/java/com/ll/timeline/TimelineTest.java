package com.ll.timeline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ll.App;
import com.ll.AppTestCase;
import com.ll.Config;
import com.ll.R;
import com.ll.friend.People;
import com.ll.push.PushMessageReceiver;
import com.ll.ui.LoginActivity;
import com.ll.ui.frameworks.WebActivity;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.activity.ActivitiesWebActivity;
import com.ll.ui.tab.timeline.TimelineFragment;
import com.soldavio.model.User;
import com.soldavio.network.VideoNetworkService;
import com.soldavio.response.TimelineResponse;
import com.soldavio.widget.SquareVideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** T1-T5, T8, T11 and the timeline's message icon (F5): the 公社 tab of the main screen. */
@org.robolectric.annotation.Config(qualifiers = "w400dp-h3000dp")
public class TimelineTest extends AppTestCase {
    private ActivityController<TabActivity> controller;
    private TabActivity tab;

    /** Publishes over HTTP as the given person: a Post with that text, or the object JSON given. */
    static String publish(User by, String text, String gps) throws Exception {
        String object = text.startsWith("{") ? text : "{\"objectType\":\"Post\",\"description\":\"" + text + "\"}";
        Map<String, Object> reply = People.post("/timeline/publish", "activity", "{\"actor\":{\"id\":\"" + by._id
                + "\"},\"verb\":\"publish\",\"object\":" + object + (gps == null ? "" : ",\"gps\":" + gps) + "}");
        return (String) ((Map<?, ?>) reply.get("result")).get("_id");
    }

    /** The main screen on its 公社 tab. */
    private ViewPager openTimeline() {
        controller = Robolectric.buildActivity(TabActivity.class, new Intent()).setup();
        tab = controller.get();
        click(tab.findViewById(R.id.tabBar).findViewWithTag(TabActivity.TAB_TIMELINE));
        return (ViewPager) tab.findViewById(R.id.viewPager);
    }

    private static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View titleBar() {
        return tab.getSupportFragmentManager().findFragmentByTag(TabActivity.TAB_TIMELINE).getView().findViewById(R.id.subTitleBar);
    }

    /** The list of the pager's page of that feed type. */
    private ListView page(String type) {
        Fragment pager = tab.getSupportFragmentManager().findFragmentByTag(TabActivity.TAB_TIMELINE);
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f != null && type.equals(f.getArguments().getString("type"))) {
                return ((TimelineFragment) f).getPullListView().getRefreshableView();
            }
        }
        throw new AssertionError("no page " + type);
    }

    /** Descriptions of the rows, in order. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof TimelineResponse.Activitie2) {
                Object object = ((TimelineResponse.Activitie2) o).object;
                out.add(object instanceof TimelineResponse.SuperObject.Post ? ((TimelineResponse.SuperObject.Post) object).description
                        : object instanceof TimelineResponse.SuperObject.Video ? ((TimelineResponse.SuperObject.Video) object).description : "");
            }
        }
        return out;
    }

    /** The shown row holding that text, once the list has it. */
    private View row(final ListView list, final String text) throws Exception {
        final View[] found = new View[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (texts(list.getChildAt(i)).contains(text)) {
                        found[0] = list.getChildAt(i);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    private static void waitForText(final View v, final int id, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(((TextView) v.findViewById(id)).getText().toString());
            }
        });
    }

    @Test
    public void pagerTabsShowLatestHotAndNearbyFeeds() throws Exception {
        People.locate(31.2001, 121.4001);
        User me = People.logIn(People.create("阿甲"));
        User other = People.create("阿乙");
        String far = publish(other, "远方的话题内容", null);
        publish(me, "身边的话题内容", "{\"latitude\":31.2,\"longitude\":121.4}");
        People.post("/timeline/support", "user_id", me._id, "activity_id", far);
        final ViewPager pager = openTimeline();

        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        row(page("LATEST"), "远方的话题内容");
        List<String> latest = rows(page("LATEST"));
        assertTrue(latest.indexOf("身边的话题内容") < latest.indexOf("远方的话题内容"));

        click(tab.findViewById(R.id.textViewTabHot));
        assertEquals(0, pager.getCurrentItem());
        assertTrue(tab.findViewById(R.id.textViewTabHot).isSelected());
        row(page("HOT"), "身边的话题内容");
        List<String> hot = rows(page("HOT"));
        assertTrue(hot.indexOf("远方的话题内容") < hot.indexOf("身边的话题内容"));

        click(tab.findViewById(R.id.textViewTabMy));
        assertEquals(2, pager.getCurrentItem());
        row(page("NEARBY"), "身边的话题内容");
        assertEquals("身边的话题内容", rows(page("NEARBY")).get(0));
        assertFalse(rows(page("NEARBY")).contains("远方的话题内容"));
    }

    @Test
    public void likeCommentShareAndForwardARow() throws Exception {
        People.locate(31.2, 121.4);
        People.logIn(People.create("阿丙"));
        String id = publish(People.create("阿丁"), "可以点赞的话题", null);
        openTimeline();
        View row = row(page("LATEST"), "可以点赞的话题");

        click(row.findViewById(R.id.buttonLike));
        waitForText(row, R.id.buttonLike, "1");
        click(row.findViewById(R.id.buttonLike));
        waitForToast("已经赞过了");

        click(row.findViewById(R.id.buttonComment));
        Intent web = shadowOf(tab).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://mobile.app.example/timeline/?activity_id=" + id, web.getStringExtra(WebActivity.EXTRA_URL));

        click(row.findViewById(R.id.buttonShare));
        Intent chooser = shadowOf(tab).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("type=share&activity_id=" + id));
        waitForText(row, R.id.buttonShare, "1");

        click(row.findViewById(R.id.buttonForward));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        waitForToast("请输入感想");
        click(row.findViewById(R.id.buttonForward));
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("转给大家看看");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, ((TimelineResponse.Activitie2) row.findViewById(R.id.buttonForward).getTag()).forward_count);
    }

    @Test
    public void loggedOutLikeAndNewTopicAskForLogin() throws Exception {
        People.locate(31.2, 121.4);
        publish(People.create("阿戊"), "未登录看到的话题", null);
        openTimeline();
        View row = row(page("LATEST"), "未登录看到的话题");
        click(row.findViewById(R.id.buttonLike));
        assertEquals(LoginActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
        click(titleBar().findViewById(R.id.titleBtnRight));
        assertEquals(LoginActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playButtonDownloadsTheVideoAndShowsIt() throws Exception {
        People.locate(31.2, 121.4);
        People.logIn(People.create("阿己"));
        byte[] video = "not really an mp4, bytes of a video".getBytes("UTF-8");
        String key = (String) App.getObjectMapper().readValue(People.send("/media/upload", "video/mp4", video), Map.class).get("key");
        String url = Config.SERVER_URL + "/media/" + key;
        publish(People.create("阿庚"), "{\"objectType\":\"video\",\"description\":\"视频话题\",\"urls\":[\"" + url + "\"]}", null);
        openTimeline();
        View row = row(page("LATEST"), "视频话题");
        final ViewGroup container = (ViewGroup) row.findViewById(R.id.videoContainer);
        click(container.findViewById(R.id.imageButtonPlay));
        final String cacheKey = App.genVideoCacheKey(url);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return VideoNetworkService.getInternalCacheFile(cacheKey) != null;
            }
        });
        assertArrayEquals(video, Files.readAllBytes(VideoNetworkService.getInternalCacheFile(cacheKey).toPath()));
        assertTrue(container.getChildAt(container.getChildCount() - 1) instanceof SquareVideoView);

        controller.pause().stop();
        for (int i = 0; i < container.getChildCount(); i++) {
            assertFalse(container.getChildAt(i) instanceof SquareVideoView);
        }
    }

    @Test
    public void adCarouselOpensTheEventPage() throws Exception {
        People.locate(31.2, 121.4);
        openTimeline();
        final ListView list = page("LATEST");
        final ViewPager ads = (ViewPager) list.findViewById(R.id.viewpagerAd);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ads.getAdapter() != null && ads.getChildCount() > 0;
            }
        });
        assertEquals(2, ads.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.viewPagerContainer).getVisibility());
        click(ads.getChildAt(0));
        Intent page = shadowOf(tab).getNextStartedActivity();
        assertEquals(ActivitiesWebActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").startsWith("http://mobile.events.example/activity/?id="));
    }

    @Test
    public void replyPushShowsTheMessageDotUntilOpened() throws Exception {
        People.locate(31.2, 121.4);
        User me = People.logIn(People.create("阿辛"));
        openTimeline();
        View hint = titleBar().findViewById(R.id.leftBtnHint);
        assertEquals(View.GONE, hint.getVisibility());

        Intent push = new Intent("com.avos.UPDATE_STATUS");
        push.putExtra("com.avos.avoscloud.Channel", "user");
        push.putExtra("com.avos.avoscloud.Data", "{\"type\":\"REPLY_ARRIVED\",\"alert\":\"阿壬: 你好\"}");
        new PushMessageReceiver().onReceive(RuntimeEnvironment.getApplication(), push);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, hint.getVisibility());

        click(titleBar().findViewById(R.id.defaultBack));
        assertEquals(View.GONE, hint.getVisibility());
        Intent web = shadowOf(tab).getNextStartedActivity();
        assertEquals("http://mobile.app-host.example/timeline/my_messages?type=1&user_id=" + me._id, web.getStringExtra(WebActivity.EXTRA_URL));
    }
}
