package com.ll.enterprise;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ll.R;
import com.ll.ui.enterprise.NewPositionActivity;
import com.ll.ui.enterprise.tab.positions.PositionsFragment;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.setting.profile.ChooseTitleWebActivity;
import com.ll.ui.tab.work.WorkDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EP1-EP4: the positions tab, its row actions and the position form. */
public class PositionsTest extends EnterpriseTestCase {
    private String companyId;

    private String live(String name) throws Exception {
        return Backend.position(companyId, name, "100101", server);
    }

    private ListView positionsList(TabActivity tab) {
        return list(tabView(tab, TabActivity.TAB_POSITIONS));
    }

    @Test
    public void positionsAreListedByState() throws Exception {
        companyId = Backend.signInNewCompany();
        live("服务员");
        live("厨师");
        Backend.position(companyId, "收银员", "100103", null);
        server.reviewPosition(Backend.position(companyId, "传菜员", "100101", null), false, "薪资不实");
        String paused = live("洗碗工");
        Backend.post("/company/position_offline", "position_id", paused);
        TabActivity tab = tabs(TabActivity.TAB_POSITIONS);
        View root = tabView(tab, TabActivity.TAB_POSITIONS);
        ListView list = positionsList(tab);
        waitFor(rowsShow(list, "厨师"));
        String rows = rows(list);
        assertTrue(rows, rows.indexOf("厨师") < rows.indexOf("服务员") && rows.contains("3000-5000元"));
        assertFalse(rows.contains("收银员") || rows.contains("洗碗工") || rows.contains("传菜员"));
        click(root.findViewById(R.id.middleTab));
        waitFor(rowsShow(list, "收银员"));
        assertTrue(rows(list).contains("没有通过审核：薪资不实"));
        click(root.findViewById(R.id.rightTab));
        waitFor(rowsShow(list, "洗碗工"));
        assertFalse(rows(list).contains("收银员"));
        tapRow(list, 0);
        Intent detail = shadowOf(tab).getNextStartedActivity();
        assertEquals(WorkDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("url").endsWith("type=4&id=" + paused));
    }

    @Test
    public void positionIsRefreshedTakenOfflineBroughtBackAndDeleted() throws Exception {
        companyId = Backend.signInNewCompany();
        live("服务员");
        live("厨师");
        server.reviewPosition(Backend.position(companyId, "传菜员", "100101", null), false, "薪资不实");
        TabActivity tab = tabs(TabActivity.TAB_POSITIONS);
        View root = tabView(tab, TabActivity.TAB_POSITIONS);
        ListView list = positionsList(tab);
        waitFor(rowsShow(list, "厨师"));
        press(list, 1, R.id.middle);
        waitForToast("操作成功");
        waitFor(firstRowShows(list, "服务员"));
        ShadowToast.reset();
        press(list, 0, R.id.right);
        answer("确定下线?");
        waitForToast("操作成功");
        waitFor(rowsGone(list, "服务员"));
        click(root.findViewById(R.id.rightTab));
        waitFor(rowsShow(list, "服务员"));
        ShadowToast.reset();
        press(list, 0, R.id.middle);
        answer("确定上线?");
        waitForToast("操作成功");
        waitFor(rowsGone(list, "服务员"));
        click(root.findViewById(R.id.middleTab));
        waitFor(rowsShow(list, "传菜员"));
        ShadowToast.reset();
        press(list, 0, R.id.right);
        answer("确定删除?");
        waitForToast("操作成功");
        waitFor(rowsGone(list, "传菜员"));
        click(root.findViewById(R.id.leftTab));
        waitFor(rowsShow(list, "服务员"));
        assertTrue(rows(list).contains("厨师"));
    }

    @Test
    public void tabChangeStartsAtTheFirstPage() throws Exception {
        companyId = Backend.signInNewCompany();
        String paused = live("洗碗工");
        Backend.post("/company/position_offline", "position_id", paused);
        for (int i = 0; i < 11; i++) {
            live("服务员" + i);
        }
        TabActivity tab = tabs(TabActivity.TAB_POSITIONS);
        ListView list = positionsList(tab);
        waitFor(rowsShow(list, "服务员1\n"));
        PositionsFragment fragment = (PositionsFragment) tab.getSupportFragmentManager().findFragmentByTag(TabActivity.TAB_POSITIONS);
        fragment.onPullUpToRefresh((PullToRefreshBase<ListView>) null);
        waitFor(rowsShow(list, "服务员0\n"));
        click(tabView(tab, TabActivity.TAB_POSITIONS).findViewById(R.id.rightTab));
        waitFor(rowsShow(list, "洗碗工"));
    }

    @Test
    public void aNewMainScreenActsOnTheLiveTabAgain() throws Exception {
        companyId = Backend.signInNewCompany();
        live("服务员");
        TabActivity tab = tabs(TabActivity.TAB_POSITIONS);
        click(tabView(tab, TabActivity.TAB_POSITIONS).findViewById(R.id.rightTab));
        tab.finish();
        tab = tabs(TabActivity.TAB_POSITIONS);
        ListView list = positionsList(tab);
        waitFor(rowsShow(list, "服务员"));
        assertTrue(tabView(tab, TabActivity.TAB_POSITIONS).findViewById(R.id.leftTab).isSelected());
        press(list, 0, R.id.right);
        answer("确定下线?", DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void newPositionStartsFromTheTemplateAndGoesToReview() throws Exception {
        companyId = Backend.signInNewCompany();
        live("服务员");
        TabActivity tab = tabs(TabActivity.TAB_POSITIONS);
        View root = tabView(tab, TabActivity.TAB_POSITIONS);
        click(root.findViewById(R.id.titleBtnRight));
        NewPositionActivity form = follow(tab, NewPositionActivity.class);
        ChooseTitleWebActivity chooser = follow(form, ChooseTitleWebActivity.class);
        chooseTitle(chooser, "100101", "服务员", "1001");
        returnResult(form, chooser);
        waitFor(shows(form, "工作内容"));
        assertEquals("3", texts(row(form, "招募人数")).trim());
        assertEquals("包吃", texts(row(form, "福利标签")).trim());
        fill(form, "详细地址", "");
        click(form, R.id.titleBtnRight);
        waitForToast("请填写详细地址");
        fill(form, "详细地址", "望京");
        click(row(form, "福利标签").getChildAt(0));
        chooseItem(0);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        click(form, R.id.titleBtnRight);
        waitForDialog("根据统计，认证后招聘效果平均提高6.7倍");
        answer("根据统计，认证后招聘效果平均提高6.7倍", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(form.isFinishing());
        ListView list = positionsList(tab);
        click(root.findViewById(R.id.middleTab));
        waitFor(rowsShow(list, "服务员"));
        assertTrue(rows(list).contains("职位正在审核中"));
    }

    @Test
    public void editedPositionIsSavedAndReviewedAgain() throws Exception {
        companyId = Backend.signInNewCompany();
        live("服务员");
        TabActivity tab = tabs(TabActivity.TAB_POSITIONS);
        ListView list = positionsList(tab);
        waitFor(rowsShow(list, "服务员"));
        press(list, 0, R.id.left);
        NewPositionActivity form = follow(tab, NewPositionActivity.class);
        assertEquals("3", texts(row(form, "招募人数")).trim());
        assertEquals("3000-5000元", texts(row(form, "综合收入")).trim());
        fill(form, "招募人数", "8");
        click(form, R.id.titleBtnRight);
        waitForDialog("根据统计，认证后招聘效果平均提高6.7倍");
        answer("根据统计，认证后招聘效果平均提高6.7倍", DialogInterface.BUTTON_NEGATIVE);
        View root = tabView(tab, TabActivity.TAB_POSITIONS);
        click(root.findViewById(R.id.middleTab));
        waitFor(rowsShow(list, "职位正在审核中"));
        assertEquals("8", Backend.list(Backend.post("/company/positions", "company_id", companyId), "positions")
                .get(0).get("position_headcount"));
    }
}
