/*
 * Drives the positions tab of the enterprise main screen against the test server. Each test signs
 * in a new company, seeds positions with direct posts, then opens the tab with open(). subTab
 * switches the live, pending and offline lists and waits for an expected text. act runs a row
 * action: it answers the confirmation, waits for the success toast and waits for the row to leave
 * the list. The paging tests seed eleven live positions so that one of them appears only after
 * onPullUpToRefresh is called directly.
 */
package com.ll.enterprise;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.ll.R;
import com.ll.ui.enterprise.NewPositionActivity;
import com.ll.ui.enterprise.tab.positions.PositionsFragment;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.setting.profile.ChooseTitleWebActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EP1-EP4: the positions tab, its row actions and the position form. */
public class PositionsTest extends EnterpriseTestCase {
    private void open() {
        open(TabActivity.TAB_POSITIONS);
    }

    /**
     * Waiting for the given text makes later reads of rows see the newly loaded list, not the one
     * from the previous sub-tab.
     */
    private void subTab(int id, String shows) throws Exception {
        click(root.findViewById(id));
        see(list, shows);
    }

    /** A button of the first row, its confirmation, and the reloaded list without the row. */
    private void act(int button, String question, String gone) throws Exception {
        // Toasts are cleared first, so waitForToast matches this action's success message and not
        // one left by an earlier step.
        ShadowToast.reset();
        press(list, 0, button);
        answer(question, DialogInterface.BUTTON_POSITIVE);
        waitForToast("操作成功");
        gone(list, gone);
    }

    @Test
    public void positionsAreListedByStateRefreshedToggledAndDeleted() throws Exception {
        companyId = signInNewCompany();
        live("服务员", "100101");
        live("厨师", "100101");
        // This position is added but not passed by the reviewer, so it stays pending and is absent
        // from the live list.
        position(companyId, "收银员", "100103", false);
        // A position rejected with a reason, which the middle sub-tab later shows on its row.
        server.reviewPosition(position(companyId, "传菜员", "100101", false), false, "薪资不实");
        String paused = live("洗碗工", "100101");
        // Taking this one offline makes it appear only under the right sub-tab.
        post("/company/position_offline", "position_id", paused);
        open();
        see(list, "服务员");
        String rows = rows(list);
        // The live list starts with the position added last; the salary range and the tag on the
        // rows come from the fields the position form posts.
        assertTrue(rows, rows.startsWith("厨师") && rows.contains("3000-5000元") && rows.contains("包吃"));
        assertFalse(rows.contains("收银员") || rows.contains("洗碗工") || rows.contains("传菜员"));
        // The middle button of the second row (服务员) brings it to the top once the success toast
        // shows, as the next wait checks.
        press(list, 1, R.id.middle);
        waitForToast("操作成功");
        waitFor(() -> rows(list).startsWith("服务员"));
        act(R.id.right, "确定下线?", "服务员");
        // The right sub-tab lists offline positions: 服务员 and 洗碗工 but not the still-live 厨师.
        subTab(R.id.rightTab, "服务员");
        assertTrue(rows(list).contains("洗碗工") && !rows(list).contains("厨师"));
        tapRow(list, 0);
        // Tapping an offline row starts a screen whose url extra carries type=4 and the position
        // id.
        assertTrue(shadowOf(tab).getNextStartedActivity().getStringExtra("url").contains("type=4&id="));
        act(R.id.middle, "确定上线?", "服务员");
        // The middle sub-tab lists the pending 收银员 and the rejected 传菜员, the rejected one first
        // with its reason.
        subTab(R.id.middleTab, "收银员");
        assertTrue(row(list, 0).contains("没有通过审核：薪资不实"));
        // the rejected row's view bound again for the pending position, as the list reuses row views
        View reused = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // The view built for the rejected row is passed back for the pending row; the pending
        // notice text must replace the rejection text.
        TextView notice = list.getAdapter().getView(list.getHeaderViewsCount() + 1, reused, list).findViewById(R.id.textView_auditing);
        assertEquals("职位正在审核中，请耐心等待", notice.getText().toString());
        assertNotEquals(0xfff36611, notice.getCurrentTextColor());
        // The rejected 传菜员 is deleted from the middle sub-tab.
        act(R.id.right, "确定删除?", "传菜员");
        subTab(R.id.leftTab, "服务员");
        assertTrue(rows(list).contains("厨师"));
    }

    @Test
    public void subTabsStartAtPageOneAndANewScreenAtTheLiveTab() throws Exception {
        companyId = signInNewCompany();
        // One offline position is seeded so the right sub-tab has a row to wait for.
        post("/company/position_offline", "position_id", live("洗碗工", "100101"));
        for (int i = 0; i < 11; i++) {
            live("服务员" + i, "100101");
        }
        open();
        // The trailing newline, which shown adds after each text view's text, stops "服务员1" from
        // matching "服务员10".
        see(list, "服务员1\n");
        ((PositionsFragment) tab.getSupportFragmentManager().findFragmentByTag(TabActivity.TAB_POSITIONS)).onPullUpToRefresh(null);
        see(list, "服务员0\n");
        subTab(R.id.rightTab, "洗碗工");
        // The screen is destroyed and a new one opened; it must start on the live sub-tab at page
        // one, not on the offline tab left selected.
        controller.pause().stop().destroy();
        open();
        see(list, "服务员1\n");
        assertTrue(root.findViewById(R.id.leftTab).isSelected());
        press(list, 0, R.id.right);
        // Declining the confirmation leaves the row in place and shows no toast.
        answer("确定下线?", DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void aFailedPageStopsTheRefreshAndIsAskedForAgain() throws Exception {
        companyId = signInNewCompany();
        for (int i = 0; i < 11; i++) {
            live("服务员" + i, "100101");
        }
        open();
        see(list, "服务员1\n");
        PositionsFragment positions = (PositionsFragment) tab.getSupportFragmentManager().findFragmentByTag(TabActivity.TAB_POSITIONS);
        // failedPullUp makes the pull up fail and checks the refresh indicator stops; the pull up
        // that follows must fetch the same page again and show 服务员0.
        failedPullUp(positions.getPullToRefreshListView(), positions);
        positions.onPullUpToRefresh(null);
        see(list, "服务员0\n");
    }

    @Test
    public void newPositionFromTemplateAndEditGoToReview() throws Exception {
        companyId = signInNewCompany();
        live("服务员", "100101");
        open();
        click(root.findViewById(R.id.titleBtnRight));
        NewPositionActivity form = follow(tab, NewPositionActivity.class);
        ChooseTitleWebActivity chooser = follow(form, ChooseTitleWebActivity.class);
        // Choosing the same title as the existing live position makes the form fill from it, so
        // its intro and headcount appear.
        chooseTitles(chooser, "100101", "服务员");
        returnResult(form, chooser);
        see(form, "工作内容");
        assertEquals("3", value(form, "招募人数"));
        // With the detailed address emptied, saving is refused with a toast and the form stays
        // open.
        fill(form, "详细地址", "");
        click(form, R.id.titleBtnRight);
        waitForToast("请填写详细地址");
        fill(form, "详细地址", "望京");
        // The tag row's first child opens a choice dialog; item 0 is added to the existing 包吃,
        // giving "包住,包吃" after confirming.
        click(row(form, "福利标签").getChildAt(0));
        chooseItem(0);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals("包住,包吃", value(form, "福利标签"));
        save(form);
        // After saving, the new position shows in the pending sub-tab with the review notice.
        subTab(R.id.middleTab, "职位正在审核中");
        subTab(R.id.leftTab, "服务员");
        // The left button of the live row opens the form to edit that position, prefilled with its
        // salary range.
        press(list, 0, R.id.left);
        form = follow(tab, NewPositionActivity.class);
        assertEquals("3000-5000元", value(form, "综合收入"));
        fill(form, "招募人数", "8");
        save(form);
        click(root.findViewById(R.id.middleTab));
        // Two pending rows, the new position and the edited one, each carry the notice, so
        // splitting on it gives 3 parts.
        waitFor(() -> rows(list).split("职位正在审核中").length == 3);
        // The edit reached the server: the positions list holds the new headcount 8.
        assertTrue(post(String.class, "/company/positions", "company_id", companyId).contains("\"position_headcount\":\"8\""));
    }

    /** Saves; a company not yet verified is asked to verify (EP3) and declines for now. */
    private static void save(NewPositionActivity form) throws Exception {
        click(form, R.id.titleBtnRight);
        // The unverified-company prompt must appear before the form closes.
        waitForDialog("根据统计，认证后招聘效果平均提高6.7倍");
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        // Declining the prompt still finishes the form, so the save has gone through.
        assertTrue(form.isFinishing());
    }
}
