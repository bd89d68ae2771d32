/*
 * A form screen that sends a help request for one activity id, naming which criteria answerers
 * should match: a job title, a hometown and being nearby. onCreate requires a login, then wires
 * the views with all three boxes checked and both selections cleared. The title is chosen through
 * ChooseTitleWebActivity, whose result arrives in onActivityResult, and the hometown through
 * City3Storage's area picker callback. submitForm checks that every checked criterion has its
 * selection, builds the parameter map and posts it, closing the screen on success.
 */
package com.soldavio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.common.io.CharStreams;
import com.ll.R;
import com.ll.model.FriendUser;
import com.ll.storage.City3Storage;
import com.ll.ui.frameworks.BaseActivity;
import com.ll.ui.tab.setting.profile.ChooseTitleWebActivity;
import com.soldavio.model.User;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.SimpleResponse;
import com.soldavio.storage.UserStorage;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AskHelpActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the title chooser; onActivityResult acts only on this code.
     */
    private static final int REQ_CHOOSE_TITLE = 6;

    /**
     * Set only from the chooser result; submitForm needs title_category and title_title when the
     * title box is checked.
     */
    protected String title_name;
    protected String title_category;
    protected String title_title;

    /**
     * Starts this screen with the activity id that submitForm sends as activity_id.
     */
    public static void actionAskHelp(Context context, String activity_id) {
        Intent intent = new Intent(context, AskHelpActivity.class);
        intent.putExtra("activity_id", activity_id);
        context.startActivity(intent);
    }

    protected User user;
    protected String activityId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When ensureLogin returns false nothing below runs, so no layout is set and user stays
        // null.
        if (ensureLogin()) {
            user = UserStorage.get().loadUser();
            activityId = getIntent().getStringExtra("activity_id");
            setContentView(R.layout.ask_help_activity);
            ButterKnife.inject(this);

            getTitleController().setTitleText("找人");
            // Clears the left title button before giving it the cancel text and back action.
            getTitleController().setTitleLeft(0, null);
            getTitleController().setTitleLeft("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            checkBox_title = (CheckBox) findViewById(R.id.checkBox1);
            checkBox_home = (CheckBox) findViewById(R.id.checkBox2);
            checkBox_nearby = (CheckBox) findViewById(R.id.checkBox3);
            textView_title = (TextView) findViewById(R.id.textView_title);
            textView_home = (TextView) findViewById(R.id.textView_home);
            btnSubmit = (Button) findViewById(R.id.button_submit);
            // All three criteria start checked, so before submit passes the user must choose both
            // a title and a hometown, or uncheck them.
            checkBox_title.setChecked(true);
            checkBox_home.setChecked(true);
            checkBox_nearby.setChecked(true);

            btnSubmit.setOnClickListener(this);
            // Whatever the user's stored title is, this ends with the title prompt shown and the
            // title fields null.
            UpdateUserTitle(user.title);
            textView_home.setText("请选择家乡");
            home_name = null;
            home_province = null;
            home_city = null;

            textView_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The choice returns in onActivityResult under REQ_CHOOSE_TITLE.
                    ChooseTitleWebActivity.actionChooseTitle(getActivity(), REQ_CHOOSE_TITLE, false, false, "所在行业");
                }
            });
            textView_home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picked location's province and city ids are what submitForm checks for
                    // the hometown; area_id is sent as picked.
                    City3Storage.get().pickArea(getContext(), new City3Storage.Callback() {
                        @Override
                        public void picked(String name, FriendUser.ExpectedLocation location) {
                            textView_home.setText(name);
                            home_name = name;
                            home_province = location.province_id;
                            home_city = location.city_id;
                            home_area = location.area_id;
                        }
                    });
                }
            });
        }
    }


    protected CheckBox checkBox_title, checkBox_home, checkBox_nearby;
    protected TextView textView_title, textView_home;
    protected Button btnSubmit;
    /**
     * Looks the title up in titles.json, then always resets the label to its prompt and clears all
     * three title fields.
     */
    protected void UpdateUserTitle(String title) {
        JSONObject titleObject = findTitleObjectById(title, getContext());
        if (titleObject != null) {
            try {
                String parent = titleObject.getString("parent_id");
                if (parent != null) {
                    JSONObject parentObject = findTitleObjectById(parent, getContext());
                    parent = parentObject != null ? parentObject.getString("name") : null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        textView_title.setText("请选择职位");
        title_name = null;
        title_category = null;
        title_title = null;
    }

    /**
     * Reads and parses the whole titles.json asset on each call, expecting a top-level object
     * whose values are arrays of item objects. Non-array values, non-object items and items
     * without an id are skipped, and the first item whose id string equals id is returned. Returns
     * null when nothing matches or the asset cannot be read or parsed, and for a null id.
     */
    public static JSONObject findTitleObjectById(String id, Context context) {
        JSONObject ret = null;
        try {
            String content = CharStreams
                    .toString(new InputStreamReader(context.getAssets().open("titles.json")));
            JSONObject roots = new JSONObject(content);
            Iterator<String> categories = roots.keys();
            while(categories.hasNext()) {
                Object category = categories.next();
                if (!(category instanceof String)) {
                    continue;
                }
                Object categoryItems = roots.get((String) category);
                if (!(categoryItems instanceof JSONArray)) {
                    continue;
                }
                JSONArray categoryItemJsons = (JSONArray) categoryItems;
                for (int i = 0; i < categoryItemJsons.length(); ++i) {
                    Object categoryItem = categoryItemJsons.get(i);
                    if (!(categoryItem instanceof JSONObject)) {
                        continue;
                    }
                    JSONObject categoryItemJson = (JSONObject) categoryItem;
                    if (!categoryItemJson.has("id")) {
                        continue;
                    }
                    if (categoryItemJson.getString("id").equals(id)) {
                        return categoryItemJson;
                    }
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Handles the submit button, which onCreate registers with this listener, and a left title
     * button id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_submit:
                submitForm();
                break;
            case R.id.titleBtnLeft:
                onBackPressed();
                break;
        }
    }

    protected String home_name, home_province, home_city, home_area;
    /**
     * Any checked criterion missing its selection shows a toast and stops before sending.
     * Unchecked title and hometown criteria are sent as empty strings so their keys are always
     * present, while nearby adds only its code to answer_type. Each checked box appends its code
     * and a comma, so title and nearby checked give 1,3, before trimming.
     */
    private void submitForm() {
        Map<String, String> paramPost = new HashMap<>();
        paramPost.put("user_id", user._id);
        paramPost.put("activity_id", activityId);

        int sumChecked = 0;
        String answer_type = "";
        if (checkBox_title.isChecked()) {
            if (TextUtils.isEmpty(title_category) || TextUtils.isEmpty(title_title)) {
                toast("请选择职位");
                return;
            }

            sumChecked++;
            answer_type += "1,";
            paramPost.put("category", title_category);
            paramPost.put("title", title_title);
        } else {
            paramPost.put("category", "");
            paramPost.put("title", "");
        }

        if (checkBox_home.isChecked()) {
            if (TextUtils.isEmpty(home_province) || TextUtils.isEmpty(home_city)) {
                toast("请选择家乡");
                return;
            }

            sumChecked++;
            answer_type += "2,";
            paramPost.put("province_id", home_province);
            paramPost.put("city_id", home_city);
            paramPost.put("area_id", home_area);
        } else {
            paramPost.put("province_id", "");
            paramPost.put("city_id", "");
            paramPost.put("area_id", "");
        }

        if (checkBox_nearby.isChecked()) {
            sumChecked++;
            answer_type += "3,";
        }

        // Three unchecked boxes reach here with answer_type empty and are refused.
        if (sumChecked < 1) {
            toast("至少勾选一项");
            return;
        }

        // drop the trailing comma
        if (answer_type.length() > 1) {
            // The length check always passes once a box is checked, since each adds two
            // characters, so 1,3, becomes 1,3.
            answer_type = answer_type.substring(0, answer_type.length() - 1);
        }
        paramPost.put("answer_type", answer_type);
        // The request runs through the activity's spice manager. Success toasts and finishes the
        // screen, while failure only toasts and leaves the form filled for another try.
        getSpiceManager().execute(new SimpleRequest("/timeline/answer", paramPost, SimpleResponse.class),
                new BaseListener<SimpleResponse>(this) {
            @Override
            protected void onSuccess(SimpleResponse simpleResponse) {
                toast("提交成功");
                AskHelpActivity.this.finish();
            }

            @Override
            public void onFail(String errorMessage) {
                toast("提交失败");
            }
        });
    }

    /**
     * A cancelled or empty choice leaves the earlier title values untouched. Otherwise only the
     * first selection is used: its id becomes title_title and its parent_id becomes
     * title_category.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_CHOOSE_TITLE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ChooseTitleWebActivity.Selection[] selections = ChooseTitleWebActivity
                            .parseResultJson(data.getStringExtra("result"));
                    if (selections != null && selections.length > 0) {
                        ChooseTitleWebActivity.Selection selection = selections[0];
                        textView_title.setText(selection.name);
                        title_name = selection.name;
                        title_title = selection.id;
                        title_category = selection.parent_id;
                    }
                }
                break;
        }
    }
}
