/*
 * Covers the work screens' rules and error paths: a disabled location service, area, degree and
 * experience filters down to no more data, and a city with no areas. It also covers reloading on
 * return only after a profile save, an empty application list, interview, dial and deleted rows
 * with the detail URL they open, and a detail callback without a login. Positions and applications
 * are made through server endpoints first, and the tests read the screens' lists and toasts. Two
 * tests set UserStorage's last update time and reset it to 0 in finally, since the value outlives
 * the test.
 */
package com.ll.work;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ll.R;
import com.ll.model.Location;
import com.ll.ui.LoginActivity;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.work.MyWorkActivity;
import com.ll.ui.tab.work.WorkDetailActivity;
import com.ll.ui.tab.work.WorkPositionFragment;
import com.soldavio.model.User;
import com.soldavio.storage.UserStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules and error paths of the work jobs (W1, W4, W5). */
public class WorkRulesTest extends WorkTestCase {

    /**
     * Opens the filter list under a criterion and clicks a row by position; row numbers count the
     * list's leading entries such as 全部 and 不限.
     */
    static void pick(TabActivity tab, int criterion, int row) {
        click(tab, criterion);
        ((ListView) tab.findViewById(R.id.listViewFilter)).performItemClick(null, row, row);
    }

    /**
     * Runs the main looper every 20 ms until ms have passed, so posted work gets its chance to
     * run; used where the test checks that nothing changes.
     */
    static void idle(long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void locationOffAsksToTurnItOnAndLoadsNothing() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are disabled, so the tab finds location off at start.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TabActivity tab = start(TabActivity.class, new Intent());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您禁用了定位服务，需要开启之后才能找附近的工作", shadowOf(dialog).getMessage().toString());
        // The positive button should open the system location settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(tab).getNextStartedActivity().getAction());
        // Nothing is loaded while location is off.
        assertEquals(0, names(workTab(tab).getPullListView().getRefreshableView()).size());
        // a pull while the location is still off (the spinner, then the listener, as a release does): the spinner stops
        PullToRefreshListView pull = workTab(tab).getPullListView();
        pull.setRefreshing(false);
        workTab(tab).onPullDownToRefresh(pull);
        // Passes once the tab stops the spinner rather than leaving it running.
        waitFor(() -> !pull.isRefreshing());
    }

    @Test
    public void areaAndDegreeFiltersThenNoMoreData() throws Exception {
        String company = company("北仑港");
        String tag = "筛选-" + System.nanoTime() % 100000 + "-";
        // Each later position differs from this one in one code: area (23 vs 24), degree (2 vs 5)
        // or year (6 vs 4), so each filter below removes one of them.
        position(company, tag + "江北本科", "24", "3", "5", "4");
        position(company, tag + "海曙本科", "23", "3", "5", "4");
        position(company, tag + "江北高中", "24", "3", "2", "4");
        position(company, tag + "江北老手", "24", "3", "5", "6");
        inNingbo();
        TabActivity tab = start(TabActivity.class, new Intent());
        WorkPositionFragment work = workTab(tab);
        waitForRows(work, tag + "海曙本科", true);

        pick(tab, R.id.textViewCriteriaRegion, 2); // 全城, 海曙区, 江北区
        waitForRows(work, tag + "海曙本科", false);
        // Only the three 江北 positions remain after the area filter.
        assertEquals(3, mine(work, tag));
        pick(tab, R.id.textViewCriteriaDegree, 6); // 全部, 不限, 初中及以下 … 本科 (code 5)
        waitForRows(work, tag + "江北高中", false);
        pick(tab, R.id.textViewCriteriaExperience, 5); // 全部, 不限, 应届生 … 1-3年 (code 4)
        waitForRows(work, tag + "江北老手", false);
        // With one tagged row left, pulling up should report that no more data exists and leave
        // the count unchanged.
        work.onPullUpToRefresh(work.getPullListView());
        waitForToast(tab.getString(R.string.no_more_data));
        assertEquals(1, mine(work, tag));
    }

    @Test
    public void cityOutsideTheCityListHasNoAreas() {
        Location xian = new Location();
        xian.setCity("西安");
        // 西安 is set without the picker, so it is not in the city list and has no areas to offer.
        UserStorage.get().setCurrentLocation(xian);
        TabActivity tab = start(TabActivity.class, new Intent());
        click(tab, R.id.textViewCriteriaRegion);
        // The area filter shows this toast instead of opening.
        assertEquals("请先选择有效城市吧", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returningReloadsOnlyAfterAProfileSave() throws Exception {
        String company = company("慈城年糕");
        String tag = "返回-" + System.nanoTime() % 100000 + "-";
        position(company, tag + 1, "23", "3", "", "");
        inNingbo();
        // A controller is kept so the test can stop and restart the activity itself.
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class, new Intent()).setup();
        WorkPositionFragment work = workTab(controller.get());
        waitForRows(work, tag + 1, true);
        try {
            position(company, tag + 2, "23", "3", "", "");
            controller.pause().stop();
            Thread.sleep(5); // the save comes after the stop's millisecond
            UserStorage.setLastUpdateTime(System.currentTimeMillis()); // a profile screen saved meanwhile
            // The save time is later than the stop, so resuming reloads and shows the second
            // position.
            controller.restart().resume();
            waitForRows(work, tag + 2, true);

            position(company, tag + 3, "23", "3", "", "");
            // This time no save follows the stop, so the resume must not reload.
            controller.pause().stop().restart().resume();
            idle(1000);
            // After a second of looper runs, the third position is still not listed.
            assertEquals(2, mine(work, tag));
        } finally {
            UserStorage.setLastUpdateTime(0);
        }
    }

    @Test
    public void myWorkWithoutApplicationsShowsTheEmptyView() throws Exception {
        signInUser("新人");
        MyWorkActivity work = start(MyWorkActivity.class, new Intent());
        View empty = work.findViewById(R.id.emptyFragment);
        PullToRefreshListView list = (PullToRefreshListView) work.findViewById(R.id.refreshListViewMyWork);
        // Waits until the load has ended and the empty view shows.
        waitFor(() -> empty.getVisibility() == View.VISIBLE && !list.isRefreshing());
        assertTrue(texts(empty).contains("哎呀，没有工作啊，快去申请吧"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void interviewDialDeletedAndDetailTypes() throws Exception {
        User user = signInUser("面试者");
        String company = company("东钱湖酒店");
        String tag = "面试-" + System.nanoTime() % 100000 + "-";
        String interviewed = position(company, tag + "面试", "23", "3", "", "");
        String deleted = position(company, tag + "删除", "23", "3", "", "");
        String waiting = position(company, tag + "待约", "23", "3", "", "");
        // The 待约 offer is accepted but gets no interview; the 面试 offer is accepted and then given
        // an interview; the 删除 application is deleted by the company.
        Map<String, Object> accepted = (Map<String, Object>) post("/company/send_apply", "user_id", user._id,
                "position_id", waiting, "company_id", company).get("apply");
        post("/position/accept", "apply_id", (String) accepted.get("_id"), "user_id", user._id);
        Map<String, Object> offer = (Map<String, Object>) post("/company/send_apply", "user_id", user._id,
                "position_id", interviewed, "company_id", company).get("apply");
        post("/position/accept", "apply_id", (String) offer.get("_id"), "user_id", user._id);
        post("/company/interview", "apply_id", (String) offer.get("_id"), "company", "东钱湖酒店", "position",
                tag + "面试", "date", "2030-05-06 09:30", "address", "东钱湖1号", "tel", "0574-1234", "contact", "周经理");
        Map<String, Object> apply = (Map<String, Object>) post("/position/apply", "user_id", user._id,
                "position_id", deleted).get("apply");
        post("/company/delete_apply", "apply_id", (String) apply.get("_id"));
        TabActivity tab = start(TabActivity.class, new Intent());
        MyWorkActivity work = MyWorkTest.open(tab, tag + "删除");

        // A company-deleted application shows 已删除.
        assertEquals("已删除", MyWorkTest.status(work, tag + "删除"));
        // the row of an offer with no interview yet, reused for the interviewed one (a scroll): its button works
        View row = MyWorkTest.row(work, tag + "待约");
        assertFalse(row.findViewById(R.id.button_interview_invite).isEnabled());
        ListView list = MyWorkTest.list(work);
        // Rebinds the 待约 row's view to the 面试 item, as a scroll would; the adapter must enable the
        // invite button again.
        row = list.getAdapter().getView(MyWorkTest.index(work, tag + "面试"), row, list);
        assertTrue(row.findViewById(R.id.button_interview_invite).isEnabled());
        MyWorkTest.row(work, tag + "面试").findViewById(R.id.button_interview_invite).performClick();
        // The invitation dialog greets the user by the sign-in name and shows the interview's
        // company, position, time, address and phone.
        String shown = texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("面试者，您好！") && shown.contains("东钱湖酒店邀请您来面试" + tag + "面试职位。")
                && shown.contains("2030-05-06 09:30") && shown.contains("东钱湖1号") && shown.contains("0574-1234"));
        MyWorkTest.row(work, tag + "面试").findViewById(R.id.button_dial).performClick();
        // The dial button starts an ACTION_DIAL intent with a tel: number.
        Intent dial = shadowOf(work).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getData().toString().startsWith("tel:138"));

        // Tapping the interviewed row opens its detail with type 3 and the apply id in the URL.
        MyWorkTest.list(work).performItemClick(null, MyWorkTest.index(work, tag + "面试"), 0);
        WorkDetailActivity detail = follow(work, WorkDetailActivity.class);
        assertEquals("http://mobile.jobs.example/position/?type=3&apply_id=" + offer.get("_id") + "&id=" + interviewed,
                shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void detailCallbacksNeedALogin() throws Exception {
        String name = "游客-" + System.nanoTime() % 100000;
        String id = position(company("老外滩"), name, "23", "3", "", "");
        // The test signs in no user; the detail screen is started directly with the position's id
        // and page URL.
        Intent intent = new Intent().putExtra("extra_id", id).putExtra("url", "http://mobile.jobs.example/position/?type=1&id=" + id);
        WorkDetailActivity detail = start(WorkDetailActivity.class, intent);
        PositionDetailTest.pageCalls(detail, "positionApply");
        // An apply callback from a guest closes the detail screen and opens the login screen.
        assertTrue(detail.isFinishing());
        follow(detail, LoginActivity.class);
    }
}
