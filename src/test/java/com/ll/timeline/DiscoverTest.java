package com.ll.timeline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ll.AppTestCase;
import com.ll.R;
import com.ll.friend.People;
import com.ll.ui.frameworks.WebActivity;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.activity.ActivitiesWebActivity;
import com.ll.ui.tab.discover.DiscoveryActivity;
import com.ll.ui.tab.discover.EventActivity;
import com.ll.ui.tab.friend.FriendFragment;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** T9 discover hub and T10 events: from the 发现 tab. */
public class DiscoverTest extends AppTestCase {

    private TabActivity openDiscovery() {
        TabActivity tab = start(TabActivity.class, new Intent());
        tab.findViewById(R.id.tabBar).findViewWithTag(TabActivity.TAB_DISCOVERY).performClick();
        click(tab, R.id.tabBar);
        return tab;
    }

    @Test
    public void hubOpensPeopleListsAndPages() throws Exception {
        People.locate(22.5, 114.0);
        People.logIn(People.create("发现者"));
        TabActivity tab = openDiscovery();
        String[][] lists = {{"nearBy", "NEARBY", "附近"}, {"peer", "SAME_TITLE", "同行"}, {"fellow", "SAME_HOMETOWN", "老乡"}};
        for (String[] l : lists) {
            click(tab, tab.getResources().getIdentifier(l[0], "id", tab.getPackageName()));
            Intent next = shadowOf(tab).peekNextStartedActivity();
            Bundle arg = next.getBundleExtra("arg");
            assertEquals(l[1], arg.getString("type"));
            assertEquals(l[2], arg.getString("title"));
            DiscoveryActivity people = follow(tab, DiscoveryActivity.class);
            Fragment list = people.getSupportFragmentManager().findFragmentByTag(l[1]);
            assertTrue(list instanceof FriendFragment && list.isAdded());
        }
        click(tab, R.id.creditGame);
        assertEquals("http://mobile.events.example/credit/draw_lottery", shadowOf(tab).getNextStartedActivity().getStringExtra(WebActivity.EXTRA_URL));
        click(tab, R.id.springFestivalParty);
        assertEquals("http://mobile.events.example/activity/chunwan", shadowOf(tab).getNextStartedActivity().getStringExtra(WebActivity.EXTRA_URL));
    }

    @Test
    public void eventsListOpensTheEventPageAndItsCallbacks() throws Exception {
        People.locate(22.5, 114.0);
        TabActivity tab = openDiscovery();
        click(tab, R.id.event);
        EventActivity events = follow(tab, EventActivity.class);
        final ListView list = ((PullToRefreshListView) events.findViewById(R.id.refreshListView)).getRefreshableView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() >= 4 && list.getChildCount() >= 3;
            }
        });
        assertTrue(texts(list).contains("打工春晚"));
        assertTrue(texts(list).contains("积分抽奖"));
        list.performItemClick(list.getChildAt(1), 1, 0);
        ActivitiesWebActivity page = follow(events, ActivitiesWebActivity.class);
        assertTrue(page.getIntent().getStringExtra("url").startsWith("http://mobile.events.example/activity/?id="));

        WebView web = (WebView) page.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app://api/activityApply?id=1"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app://api/activityRecommend?id=1"));
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
