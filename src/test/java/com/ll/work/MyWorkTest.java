/*
 * Tests the seeker's 我的工作 screen: positions and applications are created through server endpoints,
 * the screen is opened from the positions tab, and each row is read back by its position name. The
 * helpers find a row's list index among Apply items, build its view fresh from the adapter and
 * read its status text. Because rows are rebuilt on every call, a wait sees the adapter's current
 * data. A second test follows the 我 tab's my-positions button to the web page it loads.
 */
package com.ll.work;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ll.R;
import com.ll.model.Apply;
import com.ll.ui.frameworks.WebActivity;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.work.MyWorkActivity;
import com.ll.ui.tab.work.WorkPositionApplyListActivity;
import com.soldavio.model.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** W5, W6: the seeker's applications and offers. */
public class MyWorkTest extends WorkTestCase {

    /**
     * The ListView inside the screen's pull-to-refresh list; its adapter holds the rows.
     */
    static ListView list(MyWorkActivity work) {
        return ((PullToRefreshListView) work.findViewById(R.id.refreshListViewMyWork)).getRefreshableView();
    }

    /** The list index of the position's row, -1 if none. */
    static int index(MyWorkActivity work, String position) {
        // Only Apply items count, so other rows in the adapter are skipped; the returned index is
        // an adapter position.
        ListAdapter adapter = list(work).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Apply && position.equals(((Apply) adapter.getItem(i)).position.position_name)) {
                return i;
            }
        }
        return -1;
    }

    /** The row of the position, as the list shows it now. */
    static View row(MyWorkActivity work, String position) {
        // Passing no view to reuse makes the adapter inflate a new row bound to the current data.
        return list(work).getAdapter().getView(index(work, position), null, list(work));
    }

    static String status(MyWorkActivity work, String position) {
        return ((TextView) row(work, position).findViewById(R.id.textView_type)).getText().toString();
    }

    /**
     * Opens 我的工作 from the positions tab's right title button and waits until the named position's
     * row is listed, so later lookups by that name find it.
     */
    static MyWorkActivity open(TabActivity tab, final String lastPosition) throws Exception {
        workTab(tab).getView().findViewById(R.id.titleBtnRight).performClick();
        final MyWorkActivity work = follow(tab, MyWorkActivity.class);
        waitFor(() -> list(work).getAdapter() != null && index(work, lastPosition) >= 0);
        return work;
    }

    @Test
    public void offersAndApplications() throws Exception {
        User user = signInUser("求职者");
        String company = company("宁波港");
        String tag = "我的-" + System.nanoTime() % 100000 + "-";
        String applied = position(company, tag + "申请", "23", "2", "", "");
        String offered = position(company, tag + "接受", "23", "2", "", "");
        String refused = position(company, tag + "拒绝", "23", "2", "", "");
        // The seeker applies to one position, and the company sends offers for the other two,
        // through the same endpoints other clients use.
        post("/position/apply", "user_id", user._id, "position_id", applied);
        post("/company/send_apply", "user_id", user._id, "position_id", offered, "company_id", company);
        post("/company/send_apply", "user_id", user._id, "position_id", refused, "company_id", company);
        TabActivity tab = start(TabActivity.class, new Intent());
        MyWorkActivity work = open(tab, tag + "申请");

        assertEquals("我的工作", ((TextView) work.getSupportActionBar().getCustomView().findViewById(R.id.titleText)).getText());
        assertEquals("等待企业确认中...", status(work, tag + "申请"));
        // A row still awaiting the company hides its accept and reject buttons.
        assertEquals(View.GONE, row(work, tag + "申请").findViewById(R.id.layout_rejectOrAccept).getVisibility());
        assertEquals("企业发来橄榄枝", status(work, tag + "接受"));
        assertTrue(texts(row(work, tag + "接受")).contains("宁波港"));

        // Accepting an offer should turn its status to 双方已确认 once the server answers.
        row(work, tag + "接受").findViewById(R.id.button_accept_ganlan).performClick();
        waitFor(() -> "双方已确认".equals(status(work, tag + "接受")));

        row(work, tag + "拒绝").findViewById(R.id.button_reject).performClick();
        // Rejecting asks for confirmation first; the positive button sends the refusal.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要拒绝？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "已经拒绝对方".equals(status(work, tag + "拒绝")));

        // a second press of 接受 on the answered offer: the server's message
        row(work, tag + "拒绝").findViewById(R.id.button_accept_ganlan).performClick();
        waitForToast("该邀请已经处理过了");
    }

    @Test
    public void myPositionsPageFromTheMeTab() throws Exception {
        User user = signInUser("看网页");
        TabActivity tab = start(TabActivity.class, new Intent());
        tab.findViewById(R.id.tabBar).findViewWithTag(TabActivity.TAB_WO).performClick();
        // Runs the main looper so the tab switch is done before the my-positions button is looked
        // up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tab.findViewById(R.id.buttonMyPosition).performClick();
        WorkPositionApplyListActivity list = follow(tab, WorkPositionApplyListActivity.class);
        // The list screen goes straight on to a web page, which loads the my-positions URL with
        // the user's id and type 1.
        WebActivity page = follow(list, WebActivity.class);
        assertEquals("http://mobile.jobs.example/position/my_positions?user_id=" + user._id + "&type=1",
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("我的工作", ((TextView) page.getSupportActionBar().getCustomView().findViewById(R.id.titleText)).getText());
    }
}
