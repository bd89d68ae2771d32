/*
 * Drives the own-profile editor through Robolectric against a live test server. Each test signs a
 * user in, opens the editor from the 我 tab, works its rows and the chooser screens they open, then
 * reads the user back from the server to check what was saved. Chooser screens are reached with
 * follow and their answers fed back with returnResult, so each child screen must finish before the
 * editor is checked again. Validation toasts are walked in the order the save button reports them,
 * one missing value at a time.
 */
package com.ll.profile;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.ll.R;
import com.ll.ui.tab.setting.profile.AddExperienceActivity;
import com.ll.ui.tab.setting.profile.ChooseExpectLocationActivity;
import com.ll.ui.tab.setting.profile.ChooseTitleWebActivity;
import com.ll.ui.tab.setting.profile.UserDetailEditActivity;
import com.soldavio.model.User;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P2 own profile and résumé, P5 expected titles, P6 expected locations, P7 work experiences, P8 title chooser. */
public class ProfileEditTest extends ProfileTestCase {

    @Test
    public void ownProfileIsShownCheckedAndSavedWithTheIndustryFromTheTitlesPage() throws Exception {
        User me = signInUser("李四");
        // The location is put on the server before the editor opens, so the editor loads it with
        // the rest of the profile.
        post("/user/update", "user_id", me._id, "location", "北京 北京");
        UserDetailEditActivity edit = ownProfile();
        assertEquals("李四 " + me.mobile, field(edit, "真实姓名").getText() + " " + field(edit, "手机号码").getText());
        Spanned degree = (Spanned) field(edit, "我的学历").getText(); // no value yet: the grey placeholder
        assertEquals("请选择", degree.toString());
        // The check reads the first foreground-colour span over the whole placeholder and expects
        // the opaque light grey 0xFFCCCCCC.
        assertEquals(0xFFCCCCCC, degree.getSpans(0, degree.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        // With 想看机会 chosen, the first save is expected to stop at the missing industry rather than
        // at any résumé row.
        clickText(decor(edit), "想看机会");
        click(edit, R.id.titleBtnRight);
        waitForToast("请选择所在行业");
        field(edit, "所在行业").performClick();
        ChooseTitleWebActivity chooser = follow(edit, ChooseTitleWebActivity.class);
        WebView page = (WebView) chooser.findViewById(R.id.webView);
        // Finishing the page load makes the chooser push its titles into the page. The script is
        // checked only for its call name, the category id 100201 and its fixed trailing arguments.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/titles.html");
        String js = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("setTitles({") && js.contains("\"100201\"") && js.endsWith(",false,false,0,3,null);"));
        chooseTitles(chooser, "100201", "销售代表");
        returnResult(edit, chooser);
        assertEquals("销售", field(edit, "所在行业").getText().toString()); // the category's short name

        field(edit, "真实姓名").setText("");
        click(edit, R.id.titleBtnRight);
        waitForToast("输入您的姓名");
        field(edit, "真实姓名").setText("李小四");
        clickText(decor(edit), "想找工作"); // then the résumé rows are required
        click(edit, R.id.titleBtnRight);
        waitForToast("请选择学历");
        field(edit, "我的学历").performClick();
        chooseInDialog("本科");
        clickText(decor(edit), "想看机会");
        click(edit, R.id.titleBtnRight);
        // A save that passes validation finishes the editor with RESULT_OK, so finishing is the
        // signal that the update went through.
        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Map<String, Object> saved = serverUser(me._id);
        // Worked values: degree 本科 is stored as 5, opinion 想看机会 as 2, and the industry as the
        // chosen title id 100201, not as its name.
        assertEquals("李小四 5 2 100201", saved.get("fullname") + " " + saved.get("degree") + " " + saved.get("work_opinion")
                + " " + saved.get("title"));
    }

    /**
     * The expected-titles row opens the chooser in multi-choice mode. An empty choice is rejected,
     * and two chosen titles are shown as the first one plus a count.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void expectedTitlesAreChosenAndSaved() throws Exception {
        User me = signInUser("赵六");
        // one kept from elsewhere, with a title the app's titles list does not hold
        post("/user/update_expected_works", "user_id", me._id, "expected_works", "[{\"title_id\":\"180101\",\"title\":\"保险顾问\"}]");
        UserDetailEditActivity edit = ownProfile();
        row(edit, "求职方向").performClick();
        ChooseTitleWebActivity chooser = follow(edit, ChooseTitleWebActivity.class);
        assertEquals(1, chooser.getIntent().getIntExtra("multiChoose", 0));
        // Called with no title ids, so the chooser returns an empty selection, which the editor
        // rejects with the toast below.
        chooseTitles(chooser);
        returnResult(edit, chooser);
        waitForToast("至少选择1个求职方向");

        row(edit, "求职方向").performClick();
        chooser = follow(edit, ChooseTitleWebActivity.class);
        chooseTitles(chooser, "100101", "服务员", "100102", "厨师");
        returnResult(edit, chooser);
        waitFor(() -> "服务员等2个".equals(field(edit, "求职方向").getText().toString()));
        List<Map<String, Object>> works = (List<Map<String, Object>>) serverUser(me._id).get("expected_works");
        // Index 1 holds the second title picked, so the server keeps titles in the order they were
        // chosen.
        assertEquals("100102 厨师", works.get(1).get("title_id") + " " + works.get(1).get("title"));
    }

    /**
     * Answers three cascading dialogs in order. Each chooseInDialog picks from the latest dialog,
     * so each level must already be showing when its answer is given.
     */
    private static void pickArea(String province, String city, String area) {
        chooseInDialog(province);
        chooseInDialog(city);
        chooseInDialog(area);
    }

    /**
     * Covers the location screen's rules: a duplicate area is refused, at most three places are
     * allowed, and saving with none is refused.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void expectedLocationsArePickedAndSaved() throws Exception {
        User me = signInUser("钱七");
        UserDetailEditActivity edit = ownProfile();
        row(edit, "目标地点").performClick();
        ChooseExpectLocationActivity choice = follow(edit, ChooseExpectLocationActivity.class);
        pickArea("北京", "北京", "海淀区"); // the picker opens at once
        click(choice, R.id.textViewAdd);
        pickArea("北京", "北京", "海淀区");
        waitForToast("不能选择重复项");
        click(choice, R.id.textViewAdd);
        pickArea("上海", "上海", "全城");
        click(choice, R.id.titleBtnRight);
        returnResult(edit, choice);
        // Label worked: the first place is shown as city and area, 北京 海淀区, followed by 等2个 for the
        // two places kept.
        waitFor(() -> "北京 海淀区等2个".equals(field(edit, "目标地点").getText().toString()));
        List<Map<String, Object>> places = (List<Map<String, Object>>) serverUser(me._id).get("expected_locations");
        assertEquals(2, places.size());
        assertEquals("上海", places.get(1).get("location"));

        row(edit, "目标地点").performClick();
        choice = follow(edit, ChooseExpectLocationActivity.class);
        // This third place fits, giving three; only the next add is refused with the limit toast.
        pickArea("天津", "天津", "和平区");
        click(choice, R.id.textViewAdd);
        waitForToast("最多选择 3 个目标地点");
        // Each row's remove control has android.R.id.icon. They are collected first and then
        // clicked, so every kept place is gone before saving.
        for (View remove : all(choice.findViewById(R.id.listView), android.R.id.icon)) {
            remove.performClick();
        }
        click(choice, R.id.titleBtnRight);
        waitForToast("至少选择1个目标地点");
    }

    private static List<View> experiences(Activity edit) {
        return all(edit.findViewById(R.id.formContainerResume), R.id.textViewContainer);
    }

    /**
     * Adds one experience through the add screen, meeting its checks in order: saving without a
     * title, then without years, each with its toast, before the full save returns to the editor.
     */
    private static void addExperience(UserDetailEditActivity edit, String titleId, String title, String years, boolean current) throws Exception {
        field(edit, "工作经历").performClick();
        AddExperienceActivity add = follow(edit, AddExperienceActivity.class);
        assertTrue(texts(decor(add)).contains("添加工作经历"));
        click(add, R.id.titleBtnRight);
        waitForToast("职位名称不能为空");
        row(add, "职位名称").performClick();
        ChooseTitleWebActivity chooser = follow(add, ChooseTitleWebActivity.class);
        chooseTitles(chooser, titleId, title);
        returnResult(add, chooser);
        click(add, R.id.titleBtnRight);
        waitForToast("工作年限不能为空");
        field(add, "工作年限").setText(years);
        ((CheckBox) add.findViewById(R.id.checkBox)).setChecked(current);
        click(add, R.id.titleBtnRight);
        returnResult(edit, add);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void workExperiencesAreAddedEditedAndDeleted() throws Exception {
        User me = signInUser("孙八");
        UserDetailEditActivity edit = ownProfile();
        addExperience(edit, "100102", "厨师", "2", false);
        addExperience(edit, "100101", "服务员", "3", true);
        waitFor(() -> experiences(edit).size() == 2);
        assertTrue(texts(experiences(edit).get(0)).startsWith("当前\n服务员\n")); // the current job first

        experiences(edit).get(1).performClick();
        AddExperienceActivity add = follow(edit, AddExperienceActivity.class);
        assertTrue(texts(decor(add)).contains("修改工作经历"));
        assertEquals("2", field(add, "工作年限").getText().toString());
        field(add, "工作年限").setText("5");
        click(add, R.id.titleBtnRight);
        returnResult(edit, add);
        waitFor(() -> texts(experiences(edit).get(1)).contains("\n5\n"));
        List<Map<String, Object>> saved = (List<Map<String, Object>>) serverUser(me._id).get("work_experiences");
        // Worked order: there are two saved entries, and index 0 is the edited 厨师 with year 5,
        // while the screen lists it at index 1, so server order and screen order differ.
        assertEquals("2 5", saved.size() + " " + saved.get(0).get("year"));

        experiences(edit).get(1).findViewById(R.id.textViewCurrent).performClick(); // "之前": delete
        waitFor(() -> experiences(edit).size() == 1 && texts(experiences(edit).get(0)).startsWith("当前\n服务员\n"));
    }
}
