package com.ll.enterprise;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;

import com.edmodo.rangebar.RangeBar;

import com.ll.R;
import com.ll.ui.enterprise.NewPositionActivity;
import com.ll.ui.enterprise.tab.talents.InterviewManageActivity;
import com.ll.ui.enterprise.tab.talents.SearchTalentsActivity;
import com.ll.ui.enterprise.tab.talents.resume.NotifyInterviewActivity;
import com.ll.ui.enterprise.tab.talents.resume.ResumeDetailActivity;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.setting.profile.ChooseTitleWebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EP5-EP13: applications, invitations and interviews on the talents tab. */
@SuppressWarnings("unchecked")
public class TalentsTest extends EnterpriseTestCase {
    private String companyId;

    private String live(String name, String title) throws Exception {
        return Backend.position(companyId, name, title, server);
    }

    private String seekerApplies(String fullname, String positionId) throws Exception {
        String seeker = Backend.seeker(fullname, "1", "2003-05-01", "100101");
        return Backend.apply(seeker, positionId);
    }

    /** The seeker's own list of applications (what "my work", W5, asks the server for). */
    private static String myWork(String seekerId) throws Exception {
        return Backend.post("/position/applies", "user_id", seekerId, "page", "1", "pageSize", "10");
    }

    private ListView talents(TabActivity tab) {
        return list(tabView(tab, TabActivity.TAB_TALENTS));
    }

    @Test
    public void talentsTabListsApplicationsByPositionAndKind() throws Exception {
        companyId = Backend.signInNewCompany();
        String waiter = live("服务员", "100101");
        String cook = live("厨师", "100102");
        seekerApplies("张小花", waiter);
        seekerApplies("李小红", waiter);
        seekerApplies("王小燕", cook);
        String invited = Backend.seeker("赵大山", "0", "1995-01-01", "100102");
        Backend.post("/company/send_apply", "position_id", cook, "user_id", invited, "company_id", companyId);
        Backend.post("/company/accept_apply", "apply_id", seekerApplies("钱小梅", waiter));
        TabActivity tab = tabs(TabActivity.TAB_TALENTS);
        View root = tabView(tab, TabActivity.TAB_TALENTS);
        ListView list = talents(tab);
        waitFor(rowsShow(list, "王小燕"));
        String rows = rows(list);
        assertTrue(rows, rows.contains("张小花") && rows.contains("李小红") && rows.contains("未读") && rows.contains("应聘：服务员"));
        assertFalse(rows, rows.contains("钱小梅") || rows.contains("赵大山"));
        click(root.findViewById(R.id.leftTab));
        filter(tab, 1);
        waitFor(rowsGone(list, "张小花"));
        assertTrue(rows(list).contains("王小燕"));
        click(root.findViewById(R.id.leftTab));
        filter(tab, 0);
        click(root.findViewById(R.id.rightTab));
        filter(tab, 1);
        waitFor(rowsShow(list, "赵大山"));
        assertTrue(rows(list).contains("对方正在考虑中..."));
        click(root.findViewById(R.id.rightTab));
        filter(tab, 2);
        waitFor(rowsShow(list, "钱小梅"));
        assertFalse(rows(list).contains("赵大山"));
        click(root.findViewById(R.id.rightTab));
        filter(tab, 3);
        waitFor(rowsShow(list, "赵大山"));
        assertTrue(rows(list).contains("张小花"));
    }

    @Test
    public void resumeOfAnApplicationIsShownThenAcceptedOrRefused() throws Exception {
        companyId = Backend.signInNewCompany();
        String waiter = live("服务员", "100101");
        String first = Backend.seeker("张小花", "1", "2003-05-01", "100101");
        Backend.apply(first, waiter);
        String second = Backend.seeker("李小红", "1", "2003-05-01", "100101");
        Backend.post("/user/add_work_experience", "user_id", second, "work_experience",
                "{\"title\":\"服务员\",\"title_id\":\"100101\",\"year\":\"2\",\"company\":\"老店\",\"is_current\":1}");
        Backend.apply(second, waiter);
        TabActivity tab = tabs(TabActivity.TAB_TALENTS);
        ListView list = talents(tab);
        waitFor(rowsShow(list, "张小花"));
        assertTrue(rows(list).split("\\|")[0].contains("未读"));
        tapRow(list, 0);
        assertFalse(rows(list).split("\\|")[0].contains("未读"));
        ResumeDetailActivity detail = follow(tab, ResumeDetailActivity.class);
        waitFor(shows(detail, "李小红"));
        String shown = shown(detail.getWindow().getDecorView());
        assertTrue(shown, shown.contains(" 女 ") && shown.contains("2003年05月") && shown.contains("本科") && shown.contains("1-3年")
                && shown.contains("老店") && shown.contains("2年"));
        // the seeker's experience is shown, not edited or deleted from here
        assertFalse(find(detail.getWindow().getDecorView(), "当前").hasOnClickListeners());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_rejectOrAccept).getVisibility());
        click(detail, R.id.btn_accept_resume);
        waitFor(visible(detail, R.id.layout_interviewOrDial));
        waitFor(rowsGone(list, "李小红"));
        tapRow(list, 0);
        detail = follow(tab, ResumeDetailActivity.class);
        waitFor(shows(detail, "张小花"));
        click(detail, R.id.btn_reject_resume);
        answer("确定要拒绝？", DialogInterface.BUTTON_POSITIVE);
        waitFor(isFinishing(detail));
        assertTrue(myWork(second).contains("\"status\":\"ACCEPT\""));
        assertTrue(myWork(first).contains("\"status\":\"REFUSED\""));
    }

    @Test
    public void searchedTalentsAreFilteredByTitleGenderAndAge() throws Exception {
        companyId = Backend.signInNewCompany();
        live("快递员", "100301");
        String young = Backend.seeker("孙小丽", "1", "2003-05-01", "100301");
        for (int i = 0; i < 10; i++) {
            Backend.seeker("周大哥" + i, "0", "1990-01-01", "100301");
        }
        TabActivity tab = tabs(TabActivity.TAB_TALENTS);
        click(tabView(tab, TabActivity.TAB_TALENTS).findViewById(R.id.titleBtnRight));
        SearchTalentsActivity search = follow(tab, SearchTalentsActivity.class);
        click(search, R.id.tab2);
        ChooseTitleWebActivity chooser = follow(search, ChooseTitleWebActivity.class);
        chooseTitle(chooser, "100301", "快递员", "1003");
        returnResult(search, chooser);
        ListView list = list(search.getWindow().getDecorView());
        waitFor(rowsShow(list, "周大哥0"));
        assertFalse(rows(list).contains("孙小丽"));
        search.onPullUpToRefresh(null);
        waitFor(rowsShow(list, "孙小丽"));
        click(search, R.id.tab5);
        click(search, R.id.female);
        ((RangeBar) search.findViewById(R.id.rangeBar)).setThumbIndices(1, 2);
        click(search, R.id.confirm);
        waitFor(rowsShow(list, "孙小丽"));
        assertTrue(rows(list).split("\\|")[0].contains("孙小丽") && !rows(list).contains("周大哥"));
        tapRow(list, 0);
        assertEquals(young, shadowOf(search).getNextStartedActivity().getStringExtra("userId"));
    }

    @Test
    public void invitationIsSentThenRefusedAndDeleted() throws Exception {
        companyId = Backend.signInNewCompany();
        String seeker = Backend.seeker("吴小丽", "1", "2003-05-01", "100201");
        TabActivity tab = tabs(TabActivity.TAB_TALENTS);
        View root = tabView(tab, TabActivity.TAB_TALENTS);
        click(root.findViewById(R.id.titleBtnRight));
        SearchTalentsActivity search = follow(tab, SearchTalentsActivity.class);
        ListView found = list(search.getWindow().getDecorView());
        waitFor(rowsShow(found, "吴小丽"));
        tapRow(found, 0);
        ResumeDetailActivity detail = follow(search, ResumeDetailActivity.class);
        waitFor(visible(detail, R.id.layout_sendGanlan));
        click(detail, R.id.btn_send_ganlan);
        waitForToast("没有发布中的职位呀");
        live("导购", "100202");
        click(detail, R.id.btn_send_ganlan);
        waitFor(dialogTitled("你在为哪个职位招聘？"));
        chooseItem(0);
        waitForToast("发送成功");
        assertTrue(shown(detail.getWindow().getDecorView()).contains("吴小丽正在考虑中..."));
        String applyId = (String) Backend.list(myWork(seeker), "applies").get(0).get("_id");
        Backend.post("/position/refuse_apply", "apply_id", applyId);
        // the talents tab reads the live positions when created: a new main screen sees the new one
        tab = tabs(TabActivity.TAB_TALENTS);
        root = tabView(tab, TabActivity.TAB_TALENTS);
        waitFor(shows(tab, "还没有收到求职者的申请"));
        click(root.findViewById(R.id.rightTab));
        filter(tab, 1);
        ListView list = talents(tab);
        waitFor(rowsShow(list, "对方拒绝了橄榄枝"));
        tapRow(list, 0);
        detail = follow(tab, ResumeDetailActivity.class);
        waitFor(shows(detail, "吴小丽居然拒绝了橄榄枝"));
        click(detail, R.id.btn_delete);
        waitFor(isFinishing(detail));
        waitFor(rowsGone(list, "吴小丽"));
        assertTrue(myWork(seeker).contains("\"status\":\"DELETE\""));
    }

    @Test
    public void interviewNoticeIsSentAndCallsAreMarked() throws Exception {
        companyId = Backend.signInNewCompany();
        String waiter = live("服务员", "100101");
        Backend.post("/company/accept_apply", "apply_id", seekerApplies("郑小芳", waiter));
        TabActivity tab = tabs(TabActivity.TAB_TALENTS);
        click(tabView(tab, TabActivity.TAB_TALENTS).findViewById(R.id.rightTab));
        filter(tab, 2);
        ListView list = talents(tab);
        waitFor(rowsShow(list, "郑小芳"));
        tapRow(list, 0);
        ResumeDetailActivity detail = follow(tab, ResumeDetailActivity.class);
        waitFor(visible(detail, R.id.layout_interviewOrDial));
        click(detail, R.id.btn_dial_phone);
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getData().toString().startsWith("tel:13"));
        click(detail, R.id.checkBox_dial_finish);
        waitFor(rowsShow(list, "已打电话联系"));
        click(detail, R.id.btn_notify_interview);
        NotifyInterviewActivity notify = follow(detail, NotifyInterviewActivity.class);
        String shown = shown(notify.getWindow().getDecorView());
        assertTrue(shown, shown.contains("郑小芳 您好！") && shown.contains("橄榄餐饮邀请您来面试服务员职位。")
                && shown.contains("中关村") && shown.contains("王经理"));
        type(notify, R.id.textView_interview_contact, "");
        click(notify, R.id.btn_send);
        waitForToast("请输入联系人");
        type(notify, R.id.textView_interview_contact, "刘主管");
        click(notify, R.id.textView_date);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DatePicker picker = (DatePicker) findDatePicker(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        click(notify, R.id.btn_send);
        waitForToast("发送成功");
        returnResult(detail, notify);
        assertTrue(((CheckBox) detail.findViewById(R.id.checkBox_sendNotice_finish)).isChecked());
        waitFor(rowsShow(list, "已发面试通知"));
        Map<String, Object> interview = (Map<String, Object>) Backend.list(myWork(
                (String) Backend.list(Backend.post("/company/applies", "company_id", companyId, "type", "3"), "applies")
                        .get(0).get("user_id")), "applies").get(0).get("interview");
        assertEquals("刘主管", interview.get("contact"));
        assertTrue(((Number) interview.get("date")).longValue() > System.currentTimeMillis());
    }

    @Test
    public void interviewManagementListsComingAndPastInterviewsOfAllPositions() throws Exception {
        companyId = Backend.signInNewCompany();
        String waiter = live("服务员", "100101");
        live("厨师", "100102");
        interview(seekerApplies("冯小雨", waiter), 1);
        interview(seekerApplies("陈小雪", waiter), -1);
        TabActivity tab = tabs(TabActivity.TAB_TALENTS);
        View root = tabView(tab, TabActivity.TAB_TALENTS);
        openPositionFilter(tab);
        filter(tab, 1);
        click(find(root, "面试管理"));
        InterviewManageActivity manage = follow(tab, InterviewManageActivity.class);
        ListView list = list(manage.getWindow().getDecorView());
        waitFor(rowsShow(list, "冯小雨"));
        assertTrue(rows(list).contains("求职：服务员") && !rows(list).contains("陈小雪"));
        click(manage, R.id.rightTab);
        waitFor(rowsShow(list, "陈小雪"));
        assertFalse(rows(list).contains("冯小雨"));
        tapRow(list, 0);
        assertEquals(ResumeDetailActivity.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
    }

    /** An interview notice (as EP11 sends it) dated days from now. */
    private static void interview(String applyId, int days) throws Exception {
        Backend.post("/company/accept_apply", "apply_id", applyId);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        Backend.post("/company/interview", "apply_id", applyId, "company", "橄榄餐饮", "position", "服务员",
                "date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime()), "address", "中关村", "tel", "010", "contact", "王经理");
    }

    @Test
    public void recommendedTalentsWithoutALivePositionLeadToPublishing() throws Exception {
        companyId = Backend.signInNewCompany();
        TabActivity tab = tabs(TabActivity.TAB_TALENTS);
        View root = tabView(tab, TabActivity.TAB_TALENTS);
        click(root.findViewById(R.id.rightTab));
        filter(tab, 3);
        waitFor(shows(tab, "还没有招聘中的职位"));
        click(root.findViewById(R.id.button));
        assertEquals(NewPositionActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusalIsNotAppliedAgainWhenTheTabComesBack() throws Exception {
        companyId = Backend.signInNewCompany();
        String waiter = live("服务员", "100101");
        seekerApplies("褚小月", waiter);
        seekerApplies("卫小星", waiter);
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class, new Intent()).setup();
        TabActivity tab = controller.get();
        click(tab.findViewById(R.id.tabBar).findViewWithTag(TabActivity.TAB_TALENTS));
        ListView list = talents(tab);
        waitFor(rowsShow(list, "褚小月"));
        tapRow(list, 1);
        ResumeDetailActivity detail = follow(tab, ResumeDetailActivity.class);
        waitFor(visible(detail, R.id.layout_rejectOrAccept));
        click(detail, R.id.btn_reject_resume);
        answer("确定要拒绝？", DialogInterface.BUTTON_POSITIVE);
        waitFor(isFinishing(detail));
        // the next applicant is only looked at; the main screen goes to the background and back
        tapRow(list, 0);
        follow(tab, ResumeDetailActivity.class);
        controller.pause().stop();
        waitFor(spiceStopped(tab));
        controller.restart().resume();
        tapRow(list, 0);
        detail = follow(tab, ResumeDetailActivity.class);
        waitFor(shows(detail, "卫小星"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_rejectOrAccept).getVisibility());
    }

    private static View findDatePicker(View v) {
        if (v instanceof DatePicker) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findDatePicker(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static java.util.concurrent.Callable<Boolean> dialogTitled(final String title) {
        return new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null
                        && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
            }
        };
    }

    /** The position filter opens once the tab has read the live positions. */
    private static void openPositionFilter(final TabActivity tab) throws Exception {
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                click(tabView(tab, TabActivity.TAB_TALENTS).findViewById(R.id.leftTab));
                return tab.getSupportFragmentManager().findFragmentByTag("FilterDialogFragment") != null;
            }
        });
    }

    static java.util.concurrent.Callable<Boolean> spiceStopped(final TabActivity tab) {
        return new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return !tab.getSpiceManager().isStarted();
            }
        };
    }

    static java.util.concurrent.Callable<Boolean> visible(final android.app.Activity a, final int id) {
        return new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return a.findViewById(id).getVisibility() == View.VISIBLE;
            }
        };
    }
}
