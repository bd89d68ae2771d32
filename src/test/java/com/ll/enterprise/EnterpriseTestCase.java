package com.ll.enterprise;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ll.App;
import com.ll.AppTestCase;
import com.ll.Config;
import com.ll.R;
import com.ll.ui.media.MediaPickActivity;
import com.ll.ui.tab.TabActivity;
import com.soldavio.request.BaseListener;
import com.soldavio.response.BusinessUserResponse;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Steps on the enterprise screens, the device's answers, and state made as the other clients would. */
@SuppressWarnings("unchecked")
abstract class EnterpriseTestCase extends AppTestCase {
    static final String PASSWORD = "secret1";
    String companyId;
    ActivityController<TabActivity> controller;
    TabActivity tab;
    View root;
    ListView list;

    /** The main screen of the signed-in company on a tab: its view and list. */
    void open(String tabId) {
        controller = openTab(tabId);
        tab = controller.get();
        root = tab(tab, tabId, null).getView();
        list = root.findViewById(R.id.refreshListView) == null ? null : list(root);
    }

    String live(String name, String title) throws Exception {
        return position(companyId, name, title, true);
    }

    static void fill(Activity a, String label, String text) {
        field(a, label).setText(text);
    }

    static String value(Activity a, String label) {
        return shown(row(a, label)).trim();
    }

    static void chooseItem(int index) {
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    /** The photo picker (M1) the screen started answers with a photo uploaded as the media screens do. */
    static void pickPhoto(Activity a) throws Exception {
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaPickActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("key", upload()).putExtra("media_type", "image"));
        idle();
    }

    /** Picks that filter and waits for the list it loads, as one looks at a list before picking the next filter. */
    static void filter(FragmentActivity a, int item) throws Exception {
        ListView lv = (ListView) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("FilterDialogFragment"))
                .getDialog().findViewById(R.id.filterList);
        lv.performItemClick(lv.getAdapter().getView(item, null, lv), item, item);
        waitFor(() -> true);
    }

    /** Does that step while the server cannot be reached, until the failure is shown. */
    static void unreachable(Runnable step) throws Exception {
        String url = Config.SERVER_URL;
        Config.SERVER_URL = "http://127.0.0.1:1";
        try {
            ShadowToast.reset();
            step.run();
            waitForToast(BaseListener.DEFAULT_FAILURE_MESSAGE);
        } finally {
            Config.SERVER_URL = url;
        }
    }

    /** A pull up that fails, released as the user releases it (the list refreshing); the list stops refreshing. */
    static void failedPullUp(PullToRefreshListView view, PullToRefreshBase.OnRefreshListener2<ListView> screen) throws Exception {
        unreachable(() -> {
            view.setRefreshing(false);
            screen.onPullUpToRefresh(view);
        });
        assertFalse(view.isRefreshing());
    }

    /** The visible texts of the list rows, "|" after each row. */
    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            sb.append(shown(list.getAdapter().getView(i, null, list))).append("|");
        }
        return sb.toString();
    }

    static String row(ListView list, int i) {
        return rows(list).split("\\|")[i];
    }

    static String shown(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(shown(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static void see(ListView list, String text) throws Exception {
        waitFor(() -> rows(list).contains(text));
    }

    static void gone(ListView list, String text) throws Exception {
        waitFor(() -> !rows(list).contains(text));
    }

    static void see(Activity a, String text) throws Exception {
        waitFor(() -> shown(decor(a)).contains(text));
    }

    static void press(ListView list, int row, int buttonId) {
        click(list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list).findViewById(buttonId));
    }

    static Map<String, Object> company(String mobile, String name) throws Exception {
        return post("/company/register", "mobile", mobile, "password", PASSWORD, "company_name", name,
                "company_location", "北京 北京 海淀区", "company_address", "中关村大街1号", "company_intro", "介绍",
                "company_contact", "王经理", "company_telphone", mobile,
                "files", "[{\"file_url\":\"" + Config.SERVER_URL + "/media/none\",\"file_type\":\"image\"}]");
    }

    /** A new company account, kept as a successful enterprise login keeps it; returns the company id. */
    static String signInNewCompany() throws Exception {
        return logIn(App.getObjectMapper().convertValue(company(newMobile(), "橄榄餐饮"), BusinessUserResponse.class)).company._id;
    }

    /** A position as the position form sends it; live: the server's reviewer passes it. */
    static String position(String companyId, String name, String title, boolean live) throws Exception {
        String id = id(post("/company/add_position", "company", companyId, "position_category", title.substring(0, 4),
                "position_title", title, "position_name", name, "position_location", "北京 北京 海淀区",
                "position_address", "中关村", "position_headcount", "3", "position_salary", "4", "position_base_salary", "3000",
                "position_tags", "[{\"name\":\"包吃\",\"tags\":\"[]\"}]", "position_degree", "-1", "position_year", "-1",
                "position_intro", "工作内容"), "position");
        if (live) {
            server.reviewPosition(id, true, null);
        }
        return id;
    }

    /** A seeker with a résumé, as the personal screens make one; returns the id. */
    static String seeker(String fullname, String gender, String birthday, String title) throws Exception {
        String id = id(post("/user/register", "mobile", newMobile(), "fullname", fullname, "gender", gender, "birthday", birthday), "user");
        post("/user/update", "user_id", id, "degree", "5", "salary", "3", "title", title, "experience", "4",
                "current_location", "北京 海淀区");
        return id;
    }

    static String apply(String userId, String positionId) throws Exception {
        return id(post("/position/apply", "user_id", userId, "position_id", positionId), "apply");
    }

    /** The seeker's applications, as "my work" (W5) reads them. */
    static String myWork(String userId) throws Exception {
        return post(String.class, "/position/applies", "user_id", userId);
    }

    static String firstApplyId(String userId) throws Exception {
        return (String) ((List<Map<String, Object>>) post("/position/applies", "user_id", userId).get("applies")).get(0).get("_id");
    }
}
