package com.ll.work;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.ll.AppTestCase;
import com.ll.model.Location;
import com.ll.model.WorkPosition;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.work.WorkPositionFragment;
import com.soldavio.storage.UserStorage;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * State made through the server's own endpoints, as other clients (companies, the web pages) would make it,
 * and the positions tab as the work tests read it.
 */
public abstract class WorkTestCase extends AppTestCase {

    /** A company account in 宁波 (province 6, city 9); returns the company id. */
    protected static String company(String name) throws Exception {
        String mobile = newMobile();
        return id(post("/company/register", "mobile", mobile, "password", "secret1", "company_name", name,
                "company_shortname", name, "company_location", "浙江 宁波 海曙区", "province_id", "6", "city_id", "9",
                "area_id", "23", "company_address", "中山路1号", "company_intro", "", "company_contact", "李经理",
                "company_telphone", mobile, "files", "[]"), "company");
    }

    /**
     * A position of the company in 宁波, published and passed by the server's reviewer. Area is a city3 area id;
     * salary, degree and year are the app's codes ("" = none).
     */
    protected static String position(String companyId, String name, String area, String salary, String degree,
                                     String year) throws Exception {
        String id = id(post("/company/add_position", "company", companyId, "position_name", name, "position_title", "服务员",
                "position_category", "餐饮", "province_id", "6", "city_id", "9", "area_id", area, "position_address",
                "中山路1号", "position_salary", salary, "position_degree", degree, "position_year", year,
                "position_headcount", "2", "position_intro", ""), "position");
        server.reviewPosition(id, true, null);
        return id;
    }

    /** As the city picker (W2) leaves it. */
    protected static void inNingbo() {
        Location ningbo = new Location();
        ningbo.setCity("宁波");
        UserStorage.get().setCurrentLocation(ningbo);
    }

    protected static WorkPositionFragment workTab(TabActivity tab) {
        return (WorkPositionFragment) tab(tab, TabActivity.TAB_WORK, null);
    }

    protected static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof WorkPosition) {
                names.add(((WorkPosition) adapter.getItem(i)).position_name);
            }
        }
        return names;
    }

    /** The rows of the positions tab whose names start with the tag. */
    protected static int mine(WorkPositionFragment work, String tag) {
        int n = 0;
        for (String name : names(work.getPullListView().getRefreshableView())) {
            n += name.startsWith(tag) ? 1 : 0;
        }
        return n;
    }

    /** Waits for a finished load whose rows do (or do not) hold that name: a cleared list is not yet an answer. */
    protected static void waitForRows(final WorkPositionFragment work, final String name, final boolean shown) throws Exception {
        waitFor(() -> !(Boolean) ReflectionHelpers.getField(work, "busy")
                && names(work.getPullListView().getRefreshableView()).contains(name) == shown);
    }
}
