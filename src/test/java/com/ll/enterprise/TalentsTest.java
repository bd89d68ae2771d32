/*
 * Drives the talents tab and the screens it opens: received applications, sent invitations,
 * confirmed applicants, recommended seekers, talent search and interview management. Each test
 * signs in a new company and seeds positions, seekers and applications with direct posts before
 * opening the tab. The list is narrowed with position (left tab) and kind (right tab), which both
 * pick an item in the shared filter dialog. Resume screens are opened with detail, which waits for
 * a given text before returning. Server-side outcomes are checked afterwards through myWork or
 * listed, which read the seeker's and the company's application lists.
 */
package com.ll.enterprise;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;

import com.edmodo.rangebar.RangeBar;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ll.R;
import com.ll.model.Apply;
import com.ll.response.ApplyResponse;
import com.ll.ui.enterprise.NewPositionActivity;
import com.ll.ui.enterprise.tab.talents.BaseTalentsFragment;
import com.ll.ui.enterprise.tab.talents.InterviewManageActivity;
import com.ll.ui.enterprise.tab.talents.SearchTalentsActivity;
import com.ll.ui.enterprise.tab.talents.TalentsListFragment;
import com.ll.ui.enterprise.tab.talents.resume.NotifyInterviewActivity;
import com.ll.ui.enterprise.tab.talents.resume.ResumeDetailActivity;
import com.ll.ui.enterprise.tab.talents.views.JobView;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.setting.profile.ChooseTitleWebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EP5-EP13: applications, invitations and interviews, from the talents tab. */
public class TalentsTest extends EnterpriseTestCase {
    private String applies(String fullname, String positionId) throws Exception {
        // Makes a new seeker with a fixed gender, birthday and title and applies to the position;
        // returns the application id.
        return apply(seeker(fullname, "1", "2003-05-01", "100101"), positionId);
    }

    private void open() {
        open(TabActivity.TAB_TALENTS);
    }

    /** Left tab: the position filter, which opens once the live positions are read. */
    private void position(int item) throws Exception {
        // The click is repeated inside waitFor because the filter dialog only opens once the live
        // positions have been read; an early single click would leave no dialog to pick from.
        waitFor(() -> {
            click(root.findViewById(R.id.leftTab));
            return tab.getSupportFragmentManager().findFragmentByTag("FilterDialogFragment") != null;
        });
        filter(tab, item);
    }

    /** Right tab: 收到的申请 0, 发出的邀请 1, 双方已确认 2, 推荐人才 3. */
    private void kind(int item) throws Exception {
        // The right tab's filter needs no loaded data, so one click opens it.
        click(root.findViewById(R.id.rightTab));
        filter(tab, item);
    }

    private ResumeDetailActivity detail(int row, String shows) throws Exception {
        // Tapping a row starts the resume screen; follow takes that started activity, and the text
        // wait ensures its data has loaded.
        tapRow(list, row);
        ResumeDetailActivity detail = follow(tab, ResumeDetailActivity.class);
        see(detail, shows);
        return detail;
    }

    private static boolean visible(ResumeDetailActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void applicationsAreListedFilteredAcceptedAndRefused() throws Exception {
        companyId = signInNewCompany();
        String waiter = live("服务员", "100101");
        String cook = live("厨师", "100102");
        String first = seeker("张小花", "1", "2003-05-01", "100101");
        apply(first, waiter);
        applies("王小燕", cook);
        String second = seeker("李小红", "1", "2003-05-01", "100101");
        // Only this seeker gets a current work experience, which her resume screen must later
        // show.
        post("/user/add_work_experience", "user_id", second, "work_experience",
                "{\"title\":\"服务员\",\"year\":\"2\",\"company\":\"老店\",\"is_current\":1}");
        apply(second, waiter);
        open();
        see(list, "张小花");
        String rows = rows(list);
        // The newest applicant comes first and is marked unread; each row names the position
        // applied for.
        assertTrue(rows, rows.startsWith("李小红") && rows.contains("王小燕") && row(list, 0).contains("未读") && rows.contains("应聘：服务员"));
        position(1); // the cook's: 王小燕 alone
        waitFor(() -> rows(list).contains("王小燕") && !rows(list).contains("张小花"));
        // Exactly one row: splitting the row text on "|" gives a single part.
        assertEquals(1, rows(list).split("\\|").length);
        position(0);
        // The recommended list shows seekers with the position's title, such as 张小花, before the
        // list goes back to received applications.
        kind(3);
        see(list, "张小花");
        kind(0);
        see(list, "李小红");
        ResumeDetailActivity detail = detail(0, "李小红");
        // Opening a resume clears the unread mark on its list row.
        assertFalse(row(list, 0).contains("未读"));
        String shown = shown(decor(detail));
        // The resume shows the seeker's gender, birth month, degree and experience bands, and the
        // added work experience with its company and years.
        assertTrue(shown, shown.contains(" 女 ") && shown.contains("2003年05月") && shown.contains("本科") && shown.contains("1-3年")
                && shown.contains("老店") && shown.contains("2年"));
        // the seeker's experience is shown, not edited or deleted from here
        assertFalse(find(decor(detail), "当前").hasOnClickListeners());
        click(detail, R.id.btn_accept_resume);
        // Accepting swaps the accept and reject buttons for the interview and dial layout, and the
        // applicant leaves the received list.
        waitFor(() -> visible(detail, R.id.layout_interviewOrDial));
        waitFor(() -> rows(list).contains("张小花") && !rows(list).contains("李小红"));
        // With 李小红 gone, 张小花 is the second row.
        ResumeDetailActivity other = detail(1, "张小花");
        click(other, R.id.btn_reject_resume);
        answer("确定要拒绝？", DialogInterface.BUTTON_POSITIVE);
        // Refusing needs the confirmation and then closes the resume screen.
        waitFor(other::isFinishing);
        // The server holds ACCEPT for the accepted seeker and REFUSED for the refused one.
        assertTrue(myWork(second).contains("\"status\":\"ACCEPT\"") && myWork(first).contains("\"status\":\"REFUSED\""));
        // the next applicant is only looked at while the main screen goes to the background and back:
        // the refusal is not applied to it again
        detail(0, "王小燕");
        controller.pause().stop();
        // The wait lasts until the main screen's request manager has stopped, so the restart
        // starts it again.
        waitFor(() -> !tab.getSpiceManager().isStarted());
        controller.restart().resume();
        // Still offering accept or reject shows that the unfinished refusal was not sent for 王小燕.
        assertTrue(visible(detail(0, "王小燕"), R.id.layout_rejectOrAccept));
    }

    @Test
    public void talentsAreSearchedInvitedAndRefusalDeleted() throws Exception {
        companyId = signInNewCompany();
        String young = seeker("孙小丽", "1", "2003-05-01", "100301");
        seeker("周大哥", "0", "1990-01-01", "100301");
        seeker("吴小妹", "1", "2003-05-01", "100302");
        open();
        kind(3);
        // Without a live position the recommended list shows an empty message, and its button
        // starts the new position form.
        see(tab, "还没有招聘中的职位");
        click(root.findViewById(R.id.button));
        started(tab, NewPositionActivity.class);
        click(root.findViewById(R.id.titleBtnRight));
        SearchTalentsActivity search = follow(tab, SearchTalentsActivity.class);
        // tab2 of the search screen opens the title chooser; the result narrows the found list to
        // seekers with that title.
        click(search, R.id.tab2);
        ChooseTitleWebActivity chooser = follow(search, ChooseTitleWebActivity.class);
        chooseTitles(chooser, "100301", "快递员");
        returnResult(search, chooser);
        ListView found = list(decor(search));
        see(found, "孙小丽");
        // Before any other filter, the list starts with 周大哥, and 吴小妹, who has another title, is
        // absent.
        assertTrue(rows(found).startsWith("周大哥") && !rows(found).contains("吴小妹"));
        click(search, R.id.tab5);
        click(search, R.id.female);
        ((RangeBar) search.findViewById(R.id.rangeBar)).setThumbIndices(1, 2);
        click(search, R.id.confirm);
        see(found, "孙小丽");
        assertTrue(rows(found).startsWith("孙小丽") && !rows(found).contains("周大哥"));
        tapRow(found, 0);
        ResumeDetailActivity detail = follow(search, ResumeDetailActivity.class);
        // A seeker found by search gets the invite button instead of accept or reject.
        waitFor(() -> visible(detail, R.id.layout_sendGanlan));
        click(detail, R.id.btn_send_ganlan);
        // With no live position the invite is refused with a toast.
        waitForToast("没有发布中的职位呀");
        live("快递员", "100301");
        click(detail, R.id.btn_send_ganlan);
        // With a live position the invite asks which position to recruit for; item 0 is the only
        // one.
        waitFor(() -> dialog() != null && "你在为哪个职位招聘？".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        chooseItem(0);
        waitForToast("发送成功");
        // After sending, the resume shows that the seeker is still considering.
        see(detail, "孙小丽正在考虑中...");
        // The seeker refuses the invitation through the server, as the personal screens would.
        post("/position/refuse_apply", "apply_id", firstApplyId(young));
        open(); // a new main screen: the talents tab reads the live positions when created
        kind(1);
        see(list, "对方拒绝了橄榄枝");
        // A refused invitation's resume says so and offers deletion.
        ResumeDetailActivity refused = detail(0, "孙小丽居然拒绝了橄榄枝");
        click(refused, R.id.btn_delete);
        waitFor(refused::isFinishing);
        gone(list, "孙小丽");
        // Deleting removes the row and sets the seeker's application to DELETE.
        assertTrue(myWork(young).contains("\"status\":\"DELETE\""));
    }

    @Test
    public void interviewNoticeCallMarksAndInterviewLists() throws Exception {
        companyId = signInNewCompany();
        String waiter = live("服务员", "100101");
        live("厨师", "100102");
        // Two accepted applications; the second also gets an interview dated in the past, so it
        // belongs only to the other interview list.
        post("/company/accept_apply", "apply_id", applies("郑小芳", waiter));
        String past = applies("陈小雪", waiter);
        post("/company/accept_apply", "apply_id", past);
        post("/company/interview", "apply_id", past, "company", "橄榄餐饮", "position", "服务员", "address", "中关村",
                "date", "2020-01-01 10:00", "tel", "010", "contact", "王经理");
        open();
        kind(2);
        see(list, "郑小芳");
        // Opening a confirmed applicant's resume shows the interview and dial layout.
        ResumeDetailActivity detail = detail(1, "郑小芳");
        assertTrue(visible(detail, R.id.layout_interviewOrDial));
        click(detail, R.id.btn_dial_phone);
        Intent dial = shadowOf(detail).getNextStartedActivity();
        // The dial button starts a dial intent with the seeker's number.
        assertTrue(Intent.ACTION_DIAL.equals(dial.getAction()) && dial.getDataString().startsWith("tel:13"));
        click(detail, R.id.checkBox_dial_finish);
        // Ticking the dial checkbox updates the list row with the called mark.
        waitFor(() -> row(list, 1).contains("已打电话联系"));
        click(detail, R.id.btn_notify_interview);
        NotifyInterviewActivity notify = follow(detail, NotifyInterviewActivity.class);
        // The notice text is prefilled with the seeker's name, the company and the position.
        see(notify, "郑小芳 您好！\n橄榄餐饮邀请您来面试服务员职位。");
        type(notify, R.id.textView_interview_contact, "");
        click(notify, R.id.btn_send);
        // An empty contact blocks sending with a toast.
        waitForToast("请输入联系人");
        type(notify, R.id.textView_interview_contact, "刘主管");
        click(notify, R.id.textView_date);
        // The interview date is set to tomorrow, so the notice is for a future day.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) find(dialog().getWindow().getDecorView(), v -> v instanceof DatePicker))
                .updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        answer(null, DialogInterface.BUTTON_POSITIVE);
        click(notify, R.id.btn_send);
        waitForToast("发送成功");
        // Handing the notice result back ticks the notice checkbox on the resume, and the list row
        // shows the notice mark.
        returnResult(detail, notify);
        assertTrue(((CheckBox) detail.findViewById(R.id.checkBox_sendNotice_finish)).isChecked());
        waitFor(() -> row(list, 1).contains("已发面试通知"));
        position(1); // 厨师: the talents tab's filter is not the interview lists' one
        click(find(root, "面试管理"));
        InterviewManageActivity manage = follow(tab, InterviewManageActivity.class);
        ListView interviews = list(decor(manage));
        see(interviews, "郑小芳");
        assertTrue(rows(interviews).contains("求职：服务员") && !rows(interviews).contains("陈小雪"));
        // a pull up for more first: the other tab still starts at page one
        ((BaseTalentsFragment) manage.getSupportFragmentManager().findFragmentById(android.R.id.content)).onPullUpToRefresh(null);
        // Lets the pull up's request finish before the tab is switched.
        waitFor(() -> true);
        click(manage, R.id.rightTab);
        see(interviews, "陈小雪");
        // The right tab lists only the past interview, 陈小雪.
        assertFalse(rows(interviews).contains("郑小芳"));
    }

    @Test
    public void recommendedTalentsPageOnAndTheNextListStartsAtPageOne() throws Exception {
        companyId = signInNewCompany();
        // Eleven recommended seekers and one applicant: the recommended list pages, and switching
        // kind must start the received list at page one.
        String cashier = live("收银员", "100305");
        for (int i = 0; i < 11; i++) {
            seeker("推荐" + i, "1", "2003-05-01", "100305");
        }
        applies("何小芬", cashier);
        open();
        see(list, "何小芬");
        kind(3);
        see(list, "推荐10\n");
        ((TalentsListFragment) tab.getSupportFragmentManager().findFragmentByTag(TabActivity.TAB_TALENTS)).onPullUpToRefresh(null);
        // The pull up shows the next recommended page with 推荐0; 何小芬 must then still appear in the
        // received list.
        see(list, "推荐0\n");
        kind(0);
        see(list, "何小芬");
    }

    @Test
    public void talentSearchStartsAtPageOneAfterAFilterOrAFailure() throws Exception {
        companyId = signInNewCompany();
        for (int i = 0; i < 11; i++) {
            seeker("厨工" + i, "1", "2003-05-01", "100306");
        }
        ActivityController<SearchTalentsActivity> screen = Robolectric.buildActivity(SearchTalentsActivity.class);
        // The search screen is created while the server is unreachable; the failed first load must
        // not leave the list refreshing.
        unreachable(screen::setup);
        SearchTalentsActivity search = screen.get();
        PullToRefreshListView pull = (PullToRefreshListView) search.findViewById(R.id.refreshListView);
        assertFalse(pull.isRefreshing());
        click(search, R.id.tab2);
        ChooseTitleWebActivity chooser = follow(search, ChooseTitleWebActivity.class);
        chooseTitles(chooser, "100306", "厨工");
        returnResult(search, chooser);
        ListView found = list(decor(search));
        see(found, "厨工10\n");
        search.onPullUpToRefresh(pull);
        // The pull up after choosing a title shows the next page, with 厨工0.
        see(found, "厨工0\n");
        click(search, R.id.tab5);
        click(search, R.id.female);
        click(search, R.id.confirm);
        // Confirming a filter starts again at page one, so 厨工10 shows again.
        see(found, "厨工10\n");
        failedPullUp(pull, search);
        search.onPullUpToRefresh(pull);
        // After a failed pull up, the next pull up still asks for page two and shows 厨工0.
        see(found, "厨工0\n");
        // The search screen is built outside the tab, so the test tears it down itself.
        screen.pause().stop().destroy();
    }

    @Test
    public void talentFilterKeepsItsGenderWhenTheScreenTurns() throws Exception {
        companyId = signInNewCompany();
        seeker("冯小兰", "1", "2003-05-01", "100307");
        seeker("冯小强", "0", "2003-05-01", "100307");
        ActivityController<SearchTalentsActivity> screen = Robolectric.buildActivity(SearchTalentsActivity.class).setup();
        click(screen.get(), R.id.tab5);
        click(screen.get(), R.id.female);
        // Recreating the screen, as a rotation does, must keep the chosen gender selected.
        SearchTalentsActivity search = screen.recreate().get();
        click(search, R.id.tab5);
        assertTrue(search.findViewById(R.id.female).isSelected());
        click(search, R.id.confirm);
        ListView found = list(decor(search));
        see(found, "冯小兰");
        assertFalse(rows(found).contains("冯小强"));
        screen.pause().stop().destroy();
    }

    /** The company's row of that seeker in the list of that type, as the server gives it. */
    private Apply listed(String type, String fullname) throws Exception {
        // Scans the company's applications of that type on the server and returns the one whose
        // seeker has that name.
        for (Apply a : post(ApplyResponse.class, "/company/applies", "company_id", companyId, "type", type).applies) {
            if (fullname.equals(a.user.fullname)) {
                return a;
            }
        }
        // Thrown with the name when no such application is listed.
        throw new AssertionError(fullname);
    }

    @Test
    public void aReusedRowShowsTheMarksOfItsNewApplication() throws Exception {
        companyId = signInNewCompany();
        String waiter = live("服务员", "100101");
        // An invitation the seeker has not answered.
        post("/company/send_apply", "position_id", waiter, "user_id", seeker("卫小青", "1", "2003-05-01", "100101"), "company_id", companyId);
        String taker = seeker("蒋小雨", "1", "2003-05-01", "100101");
        // An invitation the seeker has accepted.
        post("/position/accept", "user_id", taker, "apply_id",
                id(post("/company/send_apply", "position_id", waiter, "user_id", taker, "company_id", companyId), "apply"));
        String plain = applies("沈小云", waiter);
        String called = applies("韩小梅", waiter);
        post("/company/accept_apply", "apply_id", plain);
        post("/company/accept_apply", "apply_id", called);
        // Two accepted applications; only the second is marked called.
        post("/company/apply_called", "apply_id", called, "has_called", "1");
        // One JobView is filled again for another application, as a list reuses a row view; the
        // second fill must not keep marks from the first.
        JobView view = new JobView(RuntimeEnvironment.getApplication());
        // 发出的邀请: a waiting offer's row shows an accepted one
        view.fillData(listed("2", "卫小青"), JobView.TAG_TALENTS, "2");
        view.fillData(listed("3", "蒋小雨"), JobView.TAG_TALENTS, "2");
        assertFalse(shown(view).contains("对方正在考虑中"));
        // 双方已确认: a row without marks shows a called one
        view.fillData(listed("3", "沈小云"), JobView.TAG_TALENTS, "3");
        view.fillData(listed("3", "韩小梅"), JobView.TAG_TALENTS, "3");
        assertTrue(shown(view).contains("已打电话联系"));
        // 面试管理: a noticed, not called row shows a called one whose notice mark was taken back
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        for (String apply : new String[] {plain, called}) {
            post("/company/interview", "apply_id", apply, "company", "橄榄餐饮", "position", "服务员", "address", "中关村",
                    "date", new SimpleDateFormat("yyyy-MM-dd 10:00").format(day.getTime()), "tel", "010", "contact", "王经理");
        }
        // Both applications get an interview tomorrow; the called one then has its interviewed
        // flag set to 0.
        post("/company/apply_interviewed", "apply_id", called, "has_interviewed", "0");
        view.fillData(listed("4", "沈小云"), JobView.TAG_INTERVIEW_MANAGE, null);
        view.fillData(listed("4", "韩小梅"), JobView.TAG_INTERVIEW_MANAGE, null);
        assertTrue(shown(view).contains("已打电话联系"));
    }
}
