/*
 * Exercises the main screen's timeline tab, a pager of latest, hot and nearby feeds, together with
 * its discovery tab, against the server over HTTP. Each test seeds data with publish and the base
 * class's post, and opens the tab through controller so it can pause, stop and resume the screen.
 * Rows are then found by their text, with waits because feeds load asynchronously. The tests cover
 * ordering on each page and the like, comment, share and forward buttons with their counts. They
 * also cover share counting while the screen is covered, login prompts, video download and
 * release, the ad carousel, the reply dot, and the discovery links and events.
 */
package com.ll.timeline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ll.App;
import com.ll.Config;
import com.ll.R;
import com.ll.friend.SocialTestCase;
import com.ll.manager.ShareManager;
import com.ll.push.PushMessageReceiver;
import com.ll.ui.LoginActivity;
import com.ll.ui.frameworks.WebActivity;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.activity.ActivitiesWebActivity;
import com.ll.ui.tab.discover.DiscoveryActivity;
import com.ll.ui.tab.discover.EventActivity;
import com.ll.ui.tab.timeline.TimelineFragment;
import com.soldavio.model.User;
import com.soldavio.network.VideoNetworkService;
import com.soldavio.response.TimelineResponse.Activitie2;
import com.soldavio.widget.SquareVideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** T1-T5, T8-T11 and the timeline's message icon (F5): the 公社 and 发现 tabs of the main screen. */
@org.robolectric.annotation.Config(qualifiers = "w400dp-h3000dp")
public class TimelineTest extends SocialTestCase {
    /**
     * Set by openTimeline so tests can drive the screen's lifecycle; tab holds its activity.
     */
    private ActivityController<TabActivity> controller;
    private TabActivity tab;

    /** Publishes over HTTP as that person: a Post with that text, or the object JSON given. */
    static String publish(User by, String text, String gps) throws Exception {
        // Text beginning with { is used as the object JSON as it stands. Any other text is wrapped
        // as a Post with that description, placed into the JSON verbatim.
        String object = text.startsWith("{") ? text : "{\"objectType\":\"Post\",\"description\":\"" + text + "\"}";
        // gps, when given, is appended to the activity as a raw JSON value, and the _id from the
        // reply's result is returned for later lookups.
        Map<?, ?> reply = post("/timeline/publish", "activity", "{\"actor\":{\"id\":\"" + by._id
                + "\"},\"verb\":\"publish\",\"object\":" + object + (gps == null ? "" : ",\"gps\":" + gps) + "}");
        return (String) ((Map<?, ?>) reply.get("result")).get("_id");
    }

    /**
     * Opens the timeline tab, stores its controller and activity in the fields, and returns the
     * pager holding the three feeds.
     */
    private ViewPager openTimeline() {
        controller = openTab(TabActivity.TAB_TIMELINE);
        tab = controller.get();
        return (ViewPager) tab.findViewById(R.id.viewPager);
    }

    private View titleBar() {
        return tab(tab, TabActivity.TAB_TIMELINE, null).getView().findViewById(R.id.subTitleBar);
    }

    /**
     * Each feed page is a TimelineFragment found by its type: LATEST, HOT or NEARBY. Its list is
     * the refreshable view inside the pull-to-refresh wrapper.
     */
    private ListView page(String type) {
        return ((TimelineFragment) tab(tab, TabActivity.TAB_TIMELINE, type)).getPullListView().getRefreshableView();
    }

    /** Waits for the count on the row holding rowText; rows are looked up again, as the list may rebind them. */
    private void waitForCount(String rowText, int id, String count) throws Exception {
        waitFor(() -> count.equals(((TextView) row(page("LATEST"), rowText).findViewById(id)).getText().toString()));
    }

    /**
     * Waits until the second text's row is shown, then fails if the first text is absent from the
     * page or appears after it.
     */
    private void assertBefore(String type, String first, String second) throws Exception {
        row(page(type), second);
        String shown = texts(page(type));
        assertTrue(shown.contains(first) && shown.indexOf(first) < shown.indexOf(second));
    }

    @Test
    public void pagerTabsShowLatestHotAndNearbyFeeds() throws Exception {
        locate(31.2001, 121.4001);
        User me = logIn(create("阿甲"));
        String far = publish(create("阿乙"), "远方话题", null);
        String near = publish(me, "身边话题", "{\"latitude\":31.2,\"longitude\":121.4}");
        post("/timeline/support", "user_id", me._id, "activity_id", far);
        ViewPager pager = openTimeline();

        // There are three pages, and the middle one, latest, is current at the start. The hot tab
        // selects page 0 and the nearby tab selects page 2.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Latest shows the later-published 身边话题 first. Hot puts 远方话题 first, as it holds the only
        // support.
        assertBefore("LATEST", "身边话题", "远方话题");
        click(tab.findViewById(R.id.textViewTabHot));
        assertEquals(0, pager.getCurrentItem());
        assertTrue(tab.findViewById(R.id.textViewTabHot).isSelected());
        assertBefore("HOT", "远方话题", "身边话题");
        click(tab.findViewById(R.id.textViewTabMy));
        assertEquals(2, pager.getCurrentItem());
        // pulled down, as a user refreshes the page
        TimelineFragment nearby = (TimelineFragment) tab(tab, TabActivity.TAB_TIMELINE, "NEARBY");
        nearby.onPullDownToRefresh(nearby.getPullListView());
        row(page("NEARBY"), "身边话题");
        // Only the post published with gps near the located position is in the nearby feed; the
        // far post, sent without gps, is absent.
        assertEquals(near, items(page("NEARBY"), Activitie2.class).get(0)._id);
        assertFalse(texts(page("NEARBY")).contains("远方话题"));
    }

    @Test
    public void likeCommentShareAndForwardARow() throws Exception {
        locate(31.2, 121.4);
        logIn(create("阿丙"));
        String id = publish(create("阿丁"), "点赞话题", null);
        openTimeline();
        click(row(page("LATEST"), "点赞话题").findViewById(R.id.buttonLike));
        // The like count changes once the server answers, and a second like is refused with a
        // toast.
        waitForCount("点赞话题", R.id.buttonLike, "1");
        click(row(page("LATEST"), "点赞话题").findViewById(R.id.buttonLike));
        waitForToast("已经赞过了");

        click(row(page("LATEST"), "点赞话题").findViewById(R.id.buttonComment));
        // Comment opens the web page for that activity, with its id in the URL.
        assertEquals("http://mobile.app.example/timeline/?activity_id=" + id, started(tab, WebActivity.class).getStringExtra(WebActivity.EXTRA_URL));

        click(row(page("LATEST"), "点赞话题").findViewById(R.id.buttonShare));
        Intent chooser = shadowOf(tab).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Share goes through a chooser wrapping a send intent whose text links to the activity,
        // and the share count then reaches 1.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("type=share&activity_id=" + id));
        waitForCount("点赞话题", R.id.buttonShare, "1");

        // The row view is kept for both forward clicks, while the dialog is looked up again each
        // time because each click opens a new one.
        View row = row(page("LATEST"), "点赞话题");
        click(row.findViewById(R.id.buttonForward));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Confirming with empty text is refused. The second attempt includes quotes, and the
        // forward row must show them back unchanged.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        waitForToast("请输入感想");
        click(row.findViewById(R.id.buttonForward));
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("转给\"大家\"看看");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        waitForCount("点赞话题", R.id.buttonForward, "1");
        // T5: the forward is a new row of the feed, the forwarded post inside it
        TimelineFragment latest = (TimelineFragment) tab(tab, TabActivity.TAB_TIMELINE, "LATEST");
        latest.onPullDownToRefresh(latest.getPullListView());
        View forward = row(page("LATEST"), "阿丙 转发");
        assertTrue(texts(forward).contains("转给\"大家\"看看") && texts(forward).contains("点赞话题"));
        // The button's tag is the bound activity, and its verb marks the forward row apart from
        // the original post.
        assertEquals("forward", ((Activitie2) forward.findViewById(R.id.buttonForward).getTag()).verb);
        waitForCount("点赞话题", R.id.buttonForward, "1"); // the reloaded count, kept by the server
    }

    /** T4: shares of positions (ShareManager is app-wide) count for no post; a post's share counts once. */
    @Test
    public void onlyThePostsOwnShareIsCounted() throws Exception {
        locate(31.2, 121.4);
        logIn(create("阿癸"));
        String id = publish(create("阿子"), "分享话题", null);
        openTimeline();
        row(page("LATEST"), "分享话题");
        // Position shares made while the screen is stopped must not change the post's count.
        sharePositionsWhileCovered();
        click(row(page("LATEST"), "分享话题").findViewById(R.id.buttonShare));
        waitForCount("分享话题", R.id.buttonShare, "1");
        sharePositionsWhileCovered();
        // After the post's own share and two more position shares, the server still holds 1.
        assertEquals(1, shareCount(id));
        click(row(page("LATEST"), "分享话题").findViewById(R.id.buttonShare));
        waitForCount("分享话题", R.id.buttonShare, "2");
        assertEquals(2, shareCount(id));
    }

    private void sharePositionsWhileCovered() throws Exception {
        // Stops the main screen, shares two position links through the app-wide ShareManager, lets
        // pending work run, then brings the screen back.
        controller.pause().stop();
        ShareManager.get().share(tab, "职位", "职位", "http://mobile.jobs.example/position/?type=1&id=1");
        ShareManager.get().share(tab, "职位", "职位", "http://mobile.jobs.example/position/?type=1&id=2");
        idle();
        controller.restart().resume();
        idle();
    }

    @SuppressWarnings("unchecked")
    private int shareCount(String id) throws Exception {
        Thread.sleep(300);
        idle();
        for (Map<String, Object> a : (List<Map<String, Object>>) post("/timeline/latest", "page", "1").get("activities")) {
            if (id.equals(a.get("_id"))) {
                return (Integer) a.get("share_count");
            }
        }
        return -1;
    }

    @Test
    public void loggedOutLikeAndNewTopicAskForLogin() throws Exception {
        locate(31.2, 121.4);
        publish(create("阿戊"), "游客话题", null);
        openTimeline();
        // With no login, both the like button and the title bar's new-topic button open the login
        // screen.
        click(row(page("LATEST"), "游客话题").findViewById(R.id.buttonLike));
        started(tab, LoginActivity.class);
        click(titleBar().findViewById(R.id.titleBtnRight));
        started(tab, LoginActivity.class);

        // SLIPS W5: the login, posted while the main screen is covered, reloads the feed when it is back
        controller.pause().stop();
        publish(logIn(create("阿登")), "登录后话题", null);
        // The event is posted sticky, so the stopped screen still receives it when started again,
        // and its reload shows the post published after login.
        EventBus.getDefault().postSticky(new LoginActivity.LoginEvent());
        controller.start().resume();
        row(page("LATEST"), "登录后话题");
    }

    @Test
    public void playButtonDownloadsTheVideoAndShowsIt() throws Exception {
        locate(31.2, 121.4);
        logIn(create("阿己"));
        // These bytes only have to come back unchanged after the download; their format is never
        // checked.
        byte[] video = "not really an mp4, bytes of a video".getBytes("UTF-8");
        String url = Config.SERVER_URL + "/media/" + send("/media/upload", "video/mp4", video).get("key");
        User by = create("阿庚");
        publish(by, "底下的话题", null);
        // Latest shows newest first, so the video post is the second of the three rows.
        publish(by, "{\"objectType\":\"video\",\"description\":\"视频话题\",\"urls\":[\"" + url + "\"]}", null);
        publish(by, "上面的话题", null);
        openTimeline();
        ListView list = page("LATEST");
        row(list, "底下的话题");
        ViewGroup container = (ViewGroup) row(list, "视频话题").findViewById(R.id.videoContainer);
        click(container.findViewById(R.id.imageButtonPlay));
        String cacheKey = App.genVideoCacheKey(url);
        // The download is cached under App.genVideoCacheKey of the URL, so the test waits for that
        // file and then compares its bytes with the upload.
        waitFor(() -> VideoNetworkService.getInternalCacheFile(cacheKey) != null);
        assertArrayEquals(video, Files.readAllBytes(VideoNetworkService.getInternalCacheFile(cacheKey).toPath()));
        // the second row keeps its video while it is on screen, and loses it once scrolled out of the list
        list.requestLayout();
        idle();
        assertTrue(hasVideo(container));
        // The list's original bottom is saved so its full height can be restored later.
        int bottom = list.getBottom();
        // Selecting the row two past the headers in a 200-pixel list pushes the video row off
        // screen, after which the player must be gone.
        list.setSelection(list.getHeaderViewsCount() + 2);
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getTop() + 200);
        idle();
        assertFalse(hasVideo(container));

        // back on screen and played again, it goes when the main screen stops
        list.setSelection(0);
        list.layout(list.getLeft(), list.getTop(), list.getRight(), bottom);
        click(container.findViewById(R.id.imageButtonPlay));
        waitFor(() -> hasVideo(container));
        // Stopping the main screen also removes the playing video.
        controller.pause().stop();
        assertFalse(hasVideo(container));
    }

    private static boolean hasVideo(ViewGroup container) {
        // The player, when present, is the container's last child.
        return container.getChildAt(container.getChildCount() - 1) instanceof SquareVideoView;
    }

    @Test
    public void adCarouselOpensTheEventPage() throws Exception {
        locate(31.2, 121.4);
        // a row in the list, so the list's reply shows the ad area whichever reply lands first
        publish(create("阿广"), "广告下的话题", null);
        openTimeline();
        ListView list = page("LATEST");
        row(list, "广告下的话题");
        ViewPager ads = (ViewPager) list.findViewById(R.id.viewpagerAd);
        // The ad pager fills asynchronously. Two ads are expected, and tapping the first opens the
        // event page.
        waitFor(() -> ads.getAdapter() != null && ads.getChildCount() > 0);
        assertEquals(2, ads.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.viewPagerContainer).getVisibility());
        click(ads.getChildAt(0));
        assertTrue(started(tab, ActivitiesWebActivity.class).getStringExtra("url").startsWith("http://mobile.events.example/activity/?id="));
    }

    @Test
    public void replyPushShowsTheMessageDotUntilOpened() throws Exception {
        locate(31.2, 121.4);
        User me = logIn(create("阿辛"));
        openTimeline();
        View hint = titleBar().findViewById(R.id.leftBtnHint);
        assertEquals(View.GONE, hint.getVisibility());

        Intent push = new Intent("com.avos.UPDATE_STATUS")
                .putExtra("com.avos.avoscloud.Data", "{\"type\":\"REPLY_ARRIVED\",\"alert\":\"阿壬: 你好\"}");
        // A reply push handed to the receiver turns the dot on, and idling the main looper lets
        // the screen update.
        new PushMessageReceiver().onReceive(RuntimeEnvironment.getApplication(), push);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, hint.getVisibility());

        // Tapping the left button clears the dot and opens the messages page for this user.
        click(titleBar().findViewById(R.id.defaultBack));
        assertEquals(View.GONE, hint.getVisibility());
        assertEquals("http://mobile.app-host.example/timeline/my_messages?type=1&user_id=" + me._id,
                started(tab, WebActivity.class).getStringExtra(WebActivity.EXTRA_URL));
    }

    @Test
    public void hubOpensNearbyPeopleAndPages() throws Exception {
        locate(22.5, 114.0);
        logIn(create("发现者"));
        TabActivity tab = openTab(TabActivity.TAB_DISCOVERY).get();
        click(tab, R.id.nearBy);
        ActivityController<DiscoveryActivity> nearby = Robolectric.buildActivity(DiscoveryActivity.class,
                started(tab, DiscoveryActivity.class)).setup();
        DiscoveryActivity people = nearby.get();
        assertEquals("附近", people.getIntent().getBundleExtra("arg").getString("title"));
        row(list(people.getWindow().getDecorView()), "发现者");
        // Recreating the activity must not add a second list to the container.
        people = nearby.recreate().get(); // turned: one list again
        row(list(people.getWindow().getDecorView()), "发现者");
        assertEquals(1, ((ViewGroup) people.findViewById(R.id.container)).getChildCount());
        click(tab, R.id.creditGame);
        assertEquals("http://mobile.events.example/credit/draw_lottery", started(tab, WebActivity.class).getStringExtra(WebActivity.EXTRA_URL));
        click(tab, R.id.springFestivalParty);
        assertEquals("http://mobile.events.example/activity/chunwan", started(tab, WebActivity.class).getStringExtra(WebActivity.EXTRA_URL));
    }

    @Test
    public void eventsListOpensTheEventPageAndItsCallbacks() throws Exception {
        locate(22.5, 114.0);
        TabActivity tab = openTab(TabActivity.TAB_DISCOVERY).get();
        click(tab, R.id.event);
        EventActivity events = follow(tab, EventActivity.class);
        ListView list = list(events.getWindow().getDecorView());
        waitFor(() -> list.getChildCount() >= 3 && texts(list).contains("积分抽奖"));
        assertTrue(texts(list).contains("打工春晚"));
        // Clicking the second child opens the event page for that item.
        list.performItemClick(list.getChildAt(1), 1, 0);
        ActivitiesWebActivity page = follow(events, ActivitiesWebActivity.class);
        assertTrue(page.getIntent().getStringExtra("url").startsWith("http://mobile.events.example/activity/?id="));

        // the page's native callbacks are taken (their bodies are empty, JOBS T10)
        WebView web = (WebView) page.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app://api/activityApply?id=1"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app://api/activityRecommend?id=1"));
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
