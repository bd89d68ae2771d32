package com.ll.work;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.ll.R;
import com.ll.manager.ShareManager;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.work.WorkDetailActivity;
import com.ll.ui.tab.work.WorkPositionFragment;
import com.soldavio.model.User;
import com.soldavio.ui.QueryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** W4: a position's page and the app's part of it (favourite, apply, share, query). */
public class PositionDetailTest extends WorkTestCase {

    /** The page navigates to an "api" URL, as its buttons do. */
    static void pageCalls(WorkDetailActivity detail, String callback) {
        WebView web = (WebView) detail.findViewById(R.id.webView);
        // Calls the client directly, so no page has to load for the callback to run.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app://api/" + callback);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void favouriteApplyShareAndQuery() throws Exception {
        User user = signInUser("详情者");
        String name = "详情-" + System.nanoTime() % 100000;
        String id = position(company("天一阁书店"), name, "23", "2", "", "");
        inNingbo();
        TabActivity tab = start(TabActivity.class, new Intent());
        WorkPositionFragment work = workTab(tab);
        waitForRows(work, name, true);
        ListView list = work.getPullListView().getRefreshableView();
        // names() skips header rows, so the header count is added to turn the name's index into a
        // list position.
        list.performItemClick(null, names(list).indexOf(name) + list.getHeaderViewsCount(), 0);

        WorkDetailActivity detail = follow(tab, WorkDetailActivity.class);
        ShadowWebView web = shadowOf((WebView) detail.findViewById(R.id.webView));
        assertEquals("http://mobile.jobs.example/position/?type=1&id=" + id, web.getLastLoadedUrl());

        pageCalls(detail, "positionFavorite");
        waitForToast("关注成功");
        // A second favourite of the same position is answered with the already-saved message.
        pageCalls(detail, "positionFavorite");
        waitForToast("已经收藏过该职位了");

        pageCalls(detail, "positionApply");
        waitForToast("申请成功");
        // Reads the user's applications from the server; the first listed must be this position's,
        // still in WAIT.
        List<Map<String, Object>> applies = (List<Map<String, Object>>) post("/position/applies", "user_id", user._id,
                "page", "1").get("applies");
        assertEquals(id, applies.get(0).get("position_id"));
        assertEquals("WAIT", applies.get(0).get("status"));

        pageCalls(detail, "positionShare");
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        // The started activity is a chooser; the SEND intent it offers is its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(name, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("?type=1&id=" + id));
        // Sharing also posts a sticky ShareEvent on the default EventBus.
        waitFor(() -> EventBus.getDefault().getStickyEvent(ShareManager.ShareEvent.class) != null);

        // the query button below the page: a question about the position
        click(detail, R.id.buttonQuery);
        submitQuery(follow(detail, QueryActivity.class), "要求会英语吗？");
    }
}
