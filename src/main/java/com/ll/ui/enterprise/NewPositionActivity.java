/*
 * Shows a form for creating or editing a job position. Each field row is built in code, and the
 * form can be prefilled from a position JSON passed in the launching intent or from a template
 * fetched after the user picks a category. The order is parseIntent, building the views, then
 * loadData. loadData either fills the form from posJson or opens the category chooser (request
 * code 6), and onActivityResult handles that result by fetching a template and filling the form.
 * The title's save button leads to submitForm, which runs collectData, checks the result against
 * the whitelist and message map, and posts it to an add or save endpoint. posJson and itemsChecked
 * are shared state: both the welfare dialog and collectData read them, and collectData uses
 * posJson for any field the form left without a value.
 */
package com.ll.ui.enterprise;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ll.App;
import com.ll.R;
import com.ll.model.BusinessUser;
import com.ll.model.Company;
import com.ll.model.FriendUser;
import com.ll.response.PositionResponse;
import com.ll.storage.City3Storage;
import com.ll.ui.enterprise.tab.positions.views.AgeSelectorView;
import com.ll.ui.frameworks.BaseActivity;
import com.ll.ui.tab.setting.profile.ChooseTitleWebActivity;
import com.soldavio.request.BaseListener;
import com.soldavio.request.BaseRequest;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.BaseResponse;
import com.soldavio.storage.UserStorage;
import com.soldavio.widget.FormEditText;
import com.soldavio.widget.FormTextView;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Implements View.OnClickListener so the title bar's right button, registered in onPostCreate, is
 * routed to onClick.
 */
public class NewPositionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Id of the position being edited. Empty or null means a new position, which makes loadData
     * open the chooser and submitForm post to /company/add_position.
     */
    private String idRefer = null;
    /**
     * Sent as position_category and position_title. Set from the intent or from the chooser
     * selection in onActivityResult.
     */
    private String idCategory = null;
    private String idTitle = null;
    private String strTitle = null;
    /**
     * Intent extra keys shared by the actionNewPosition starters and parseIntent.
     */
    private static final String EXTRA_ID_REFER = "idRefer";
    private static final String EXTRA_ID_CATEGORY = "idCategory";
    private static final String EXTRA_ID_TITLE = "idTitle";
    private static final String EXTRA_STR_TITLE = "strTitle";
    private static final String EXTRA_DATA_POSITION = "dataPosition";
    /**
     * Raw position JSON and its parsed form. posJson stays null unless a position was passed in or
     * a template was fetched, and collectData falls back to it for location ids, tags, degree and
     * years.
     */
    private String dataPosition;
    private JSONObject posJson;
    /**
     * First entry the chooser returned; its id decides between category and title in
     * onActivityResult.
     */
    ChooseTitleWebActivity.Selection selection;
    
    /**
     * submitForm does nothing until this is true. loadData sets it before any data is filled in.
     */
    private boolean isLoaded = false;
    
    /**
     * onCreate finishes the activity if either of these could not be loaded from storage.
     */
    private BusinessUser user = null;
    private String userId = null;

    private FormTextView form_location;
    private FormEditText form_address;
    private FormEditText form_hirenum;
    private FormTextView form_name, form_salary, form_welfare, form_degree, form_work_years;
    private FormEditText form_intro;
    private FormEditText form_salary_base;
    private FormEditText form_workhours, form_restdays;
    private EditText form_detail;

    private ViewGroup formContainer;
    private AgeSelectorView ageSelectorView;
    
    /**
     * Keys that submitForm lets through when empty, matching the fields labelled as optional.
     */
    private List<String> formKeyWhiteList = Arrays.asList("position_short_name", "position_working_hours", "position_break_days");
    /**
     * Message shown for each key that submitForm finds empty. An empty key missing from this map
     * gets no message and does not stop the submit.
     */
    public static Map<String, String> keyToastOverrideMap = new HashMap<String, String>();
    
    static {
        keyToastOverrideMap.put("position_name", "请填写职位名称");
        keyToastOverrideMap.put("position_short_name", "请填写职位说明");
        keyToastOverrideMap.put("position_intro", "请填写工作描述");
        keyToastOverrideMap.put("position_salary", "请填写综合收入");
        keyToastOverrideMap.put("position_base_salary", "请填写底薪");
        keyToastOverrideMap.put("position_degree", "请填写学历要求");
        keyToastOverrideMap.put("position_year", "请填写工作经验");
        keyToastOverrideMap.put("position_headcount", "请填写招聘人数");
        keyToastOverrideMap.put("position_age_from", "请填写大于16的最小年龄范围");
        keyToastOverrideMap.put("position_age_to", "请填写小于70的最大年龄范围 ");
        keyToastOverrideMap.put("position_tags", "请填写福利");
        keyToastOverrideMap.put("position_address", "请填写详细地址");
        keyToastOverrideMap.put("position_location", "请填写工作地点");
    }
    /**
     * dataPos is attached only when it is non-empty, so parseIntent leaves posJson null otherwise.
     */
    public static void actionNewPosition(Context context, String idRefer, String idCategory, String idTitle, String strTitle, String dataPos){
        Intent intent = new Intent(context, NewPositionActivity.class);
        intent.putExtra(EXTRA_ID_REFER, idRefer);
        intent.putExtra(EXTRA_ID_CATEGORY, idCategory);
        intent.putExtra(EXTRA_ID_TITLE, idTitle);
        intent.putExtra(EXTRA_STR_TITLE, strTitle);
        if(!TextUtils.isEmpty(dataPos)) {
            intent.putExtra(EXTRA_DATA_POSITION, dataPos);
        }
        context.startActivity(intent);
    }
    /**
     * Passes only the position id. With an empty id, loadData opens the chooser; with a non-empty
     * id and no data, the form keeps its defaults.
     */
    public static void actionNewPosition(Context context, String idRefer){
        Intent intent = new Intent(context, NewPositionActivity.class);
        intent.putExtra(EXTRA_ID_REFER, idRefer);
        context.startActivity(intent);
    }

    /**
     * Loads the business user, then copies each extra only when present, so missing extras leave
     * the fields null. dataPosition and posJson are reset first, so a launch without data never
     * sees a parsed position.
     */
    public void parseIntent(){
        user = UserStorage.get().loadBusinessUser();
        userId = UserStorage.get().getBussinessUserId();
        Intent intent = getIntent();
        if(intent.hasExtra(EXTRA_ID_REFER)) idRefer = this.getIntent().getStringExtra(EXTRA_ID_REFER);
        if(intent.hasExtra(EXTRA_ID_CATEGORY)) idCategory = this.getIntent().getStringExtra(EXTRA_ID_CATEGORY);
        if(intent.hasExtra(EXTRA_ID_TITLE)) idTitle = this.getIntent().getStringExtra(EXTRA_ID_TITLE);
        if(intent.hasExtra(EXTRA_STR_TITLE)) strTitle = this.getIntent().getStringExtra(EXTRA_STR_TITLE);
        dataPosition = "";
        posJson=null;
        if(intent.hasExtra(EXTRA_DATA_POSITION)) {
            dataPosition = intent.getStringExtra(EXTRA_DATA_POSITION);
            posJson = JSONObject.parseObject(dataPosition);
        }
        
    }
    /**
     * Bound by ButterKnife.inject in onCreate, so it is only usable after setContentView.
     */
    @InjectView(R.id.scrollView) ScrollView scrollView;
    /**
     * Turns the picked location into a JSON string kept as form_location's value, and collectData
     * reads it back into province, city and area ids.
     */
    private ObjectMapper objectMapper;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops here when login is not ensured, before any intent parsing or layout work.
        if(!ensureLogin()) return;
        parseIntent();
        objectMapper = new ObjectMapper();
        // Needs both a user id and a loaded business user; otherwise the activity closes before
        // any view is created.
        if(TextUtils.isEmpty(userId)|| user==null){
            finish();
            return;
        }
        // The layout must be set before inject and findView, since both look up views in it.
        setContentView(R.layout.new_position_activity);
        ButterKnife.inject(this);

        formContainer = this.findView(R.id.formContainer);

        // Each field widget is constructed with formContainer, in the order written here. strTitle
        // may still be null at this point; populatePosition and onActivityResult overwrite it.
        form_name = new FormTextView(this.getContext(), formContainer, "职位名称", "");
        form_name.setText(strTitle);


        form_intro = new FormEditText(this.getContext(), formContainer, "职位说明（选填）", "");

        form_location = new FormTextView(this.getContext(), formContainer, "工作地点", "请选择");
        // Opens the area picker. The display name goes into the text and the serialized location
        // into the value; if serialization throws, neither is changed.
        form_location.getWidgetContainer().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                City3Storage.get().pickArea(getContext(), new City3Storage.Callback(){
                    @Override
                    public void picked(String name, FriendUser.ExpectedLocation location) {
                        try {
                            String sLocations = objectMapper.writeValueAsString(location);
                            form_location.setValue(sLocations);
                            form_location.setText(name);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        form_address = new FormEditText(this.getContext(), formContainer, "详细地址", "请输入");
        // Defaults to the company address; populatePosition may replace it with the position's
        // own.
        form_address.setText(UserStorage.get().getCompany().company_address);

        form_hirenum = new FormEditText(this.getContext(), formContainer, "招募人数", "请输入人数",true);

        form_salary = new FormTextView(this.getContext(), formContainer, "综合收入", "请选择");
        // Names and values are parallel arrays. The dialog shows the names, and populatePosition
        // matches a stored name to restore the value at the same index.
        form_salary.setOnClickDialogItems(getResources().getStringArray(R.array.salary_names), getResources().getStringArray(R.array.salary_values));

        form_salary_base = new FormEditText(this.getContext(), formContainer, "底薪", "",true);
        // Unit suffix placed inside the field's widget container. Its right padding is 8 times
        // App.getDip1(); the workhours and restdays fields below repeat the same pattern.
        TextView textViewSalaryLabel = new TextView(this);
        textViewSalaryLabel.setText("元/月");
        textViewSalaryLabel.setGravity(Gravity.CENTER_VERTICAL);
        textViewSalaryLabel.setTextColor(Color.parseColor("#999999"));
        textViewSalaryLabel.setTextSize(16.0f);
        textViewSalaryLabel.setPadding(0, 0, (int) (App.getDip1() * 8), 0);
        textViewSalaryLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        form_salary_base.getWidgetContainer().addView(textViewSalaryLabel);

        form_welfare = new FormTextView(this.getContext(), formContainer, "福利标签", "请选择");
        // On every open, if posJson has a position_tags string longer than 3 characters, each
        // item's checked flag is recomputed from it with findCheck. "[]" has length 2 and is
        // skipped, so the flags keep their current state.
        this.form_welfare.getWidgetView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(posJson != null){
                    if (posJson.getString("position_tags")!=null && posJson.getString("position_tags").length()>3) {
                        for(int i=0; i<items.length; i++) {
                            itemsChecked[i] = findCheck(items[i], posJson.getString("position_tags"));
                        }
                    }
                }

                // The multi-choice listener writes straight into itemsChecked, so collectData sees
                // the user's choices even though the dialog owns no copy.
                new AlertDialog.Builder(NewPositionActivity.this)
                        .setCancelable(true).setMultiChoiceItems(items, itemsChecked, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                if (isChecked) {
                                    itemsChecked[which] = true;
                                } else {
                                    itemsChecked[which] = false;
                                }
                            }
                        }).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialoginterface, int i) {
                                dialoginterface.dismiss();
                                // Joins the checked labels for display only. For example, checking
                                // items 0 and 2 gives "包住,住楼房," and the trailing comma is cut off.
                                // With none checked the text goes back to "请选择"; collectData reads
                                // itemsChecked, not this text.
                                String welfare = "";

                                for (int j = 0; j < itemsChecked.length; j++) {
                                    if (itemsChecked[j])
                                        welfare += items[j] + ",";
                                }

                                if (welfare.length() > 1)
                                    welfare = welfare.substring(0, welfare.length() - 1);
                                else
                                    welfare = "请选择";
                                ((TextView) form_welfare.getWidgetView()).setText(welfare);
                            }
                        }).show();
            }
        });

        // Optional field; its key is in formKeyWhiteList, so it may be left empty.
        form_workhours = new FormEditText(this.getContext(), formContainer, "每天工作（选填）", "",true);
        TextView textViewLabel = new TextView(this);
        textViewLabel.setText("小时");
        textViewLabel.setGravity(Gravity.CENTER_VERTICAL);
        textViewLabel.setTextColor(Color.parseColor("#999999"));
        textViewLabel.setTextSize(16.0f);
        textViewLabel.setPadding(0, 0, (int) (App.getDip1() * 8), 0);
        textViewLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        form_workhours.getWidgetContainer().addView(textViewLabel);

        form_restdays = new FormEditText(this.getContext(), formContainer, "每月休息（选填）", "",true);
        TextView textViewLabel2 = new TextView(this);
        textViewLabel2.setText("天");
        textViewLabel2.setGravity(Gravity.CENTER_VERTICAL);
        textViewLabel2.setTextColor(Color.parseColor("#999999"));
        textViewLabel2.setTextSize(16.0f);
        textViewLabel2.setPadding(0, 0, (int) (App.getDip1() * 8), 0);
        textViewLabel2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        form_restdays.getWidgetContainer().addView(textViewLabel2);

        form_degree = new FormTextView(this.getContext(), formContainer, "学历要求", "请选择");
        form_degree.setOnClickDialogItems(getResources().getStringArray(R.array.education_names), getResources().getStringArray(R.array.education_values));
        // Starts as value "-1" with text "不限". collectData sends "-1" as is, because only "0" is
        // blanked.
        form_degree.setValue("-1");
        form_degree.setText("不限");

        form_work_years = new FormTextView(this.getContext(), formContainer, "工作经验", "请选择");
        form_work_years.setOnClickDialogItems(getResources().getStringArray(R.array.work_experience_names), getResources().getStringArray(R.array.work_experience_values));
        form_work_years.setValue("-1");
        form_work_years.setText("不限");

        ageSelectorView = this.findView(R.id.ageSelectorView);
        // Starts the age selector with no range.
        ageSelectorView.populate("","");

        form_detail = this.findView(R.id.editTextContent);

        // Runs last because populatePosition writes into every field created above.
        loadData();

    }
    /**
     * Parses itemPool as a JSON array whose entries are either plain strings or objects with a
     * name. item matches either kind case-insensitively. An empty item or an empty array gives
     * false; for example, item "包吃" against [{"name":"包吃","tags":"[]"}] gives true.
     */
    boolean findCheck(String item, String itemPool)
    {
        JSONArray tagsObj = JSONObject.parseArray(itemPool);
        if(TextUtils.isEmpty(item) || (tagsObj.size()<=0 )) return false;
        for(int i=0; i<tagsObj.size(); i++){
            if(tagsObj.get(i) instanceof String)
            {
                if(item.equalsIgnoreCase(tagsObj.get(i).toString())) {
                    return true;
                }
            }
            else if(tagsObj.get(i) instanceof JSONObject)
            {
                if(item.equalsIgnoreCase(((JSONObject)tagsObj.get(i)).getString("name"))) return true;
            }
        }
        return false;
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Sticky registration is tied to the started state; it must stay paired with the
        // unregister in onStop.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
    /**
     * Puts the grey arrow on the right of the text, with a gap of 4 times App.getDip1().
     */
    private void addRightArrow(TextView widgetView) {
        widgetView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_grey_arrow_right, 0);
        widgetView.setCompoundDrawablePadding((int) (App.getDip1() * 4));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Installs the "保存" title button with this activity as its listener, so a tap reaches
        // onClick and then submitForm.
        getTitleController().setTitleRight("保存",this);
    }
    /**
     * Progress dialog 0 is shown and dismissed around synchronous work. The form is filled only
     * when both idRefer and posJson exist. With no idRefer, the chooser starts with request code
     * 6, which onActivityResult handles.
     */
    private void loadData(){
        showDialogSafely(0);
        isLoaded = true;
        if(!TextUtils.isEmpty(idRefer)) {
            if(posJson != null) populatePosition(posJson);
        }
        dismissDialogQuietly(0);

        if(idRefer ==null || idRefer.length()==0) {
            ChooseTitleWebActivity.actionChooseTitle(getActivity(), 6, true, false, "选择行业");
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled choice or missing data closes the activity, because a new position needs a
        // category.
        switch (requestCode) {
            case 6:
                if (resultCode != RESULT_OK || data==null) {
                    finish();
                    break;
                }
                // Only the first selection is used; an empty or null result leaves the form as it
                // is.
                ChooseTitleWebActivity.Selection[] selections = ChooseTitleWebActivity.parseResultJson(data.getStringExtra("result"));
                if(selections!=null && selections.length>0){
                    selection = selections[0];
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("company_id", UserStorage.get().getCompany()._id);
                    // Ids of at most 4 characters are used as the category with an empty title.
                    // Longer ids are the title under parent_id. For example, "0102" becomes the
                    // category "0102", while "010203" becomes the title with its parent as
                    // category.
                    if(selection.id.length()<=4){
                        params.put("position_category", selection.id);
                        params.put("position_title", "");
                        idCategory = selection.id;
                        idTitle = "";
                        strTitle = selection.short_name;
                        this.form_name.setText(strTitle);
                    }else{
                        params.put("position_category", selection.parent_id);
                        params.put("position_title", selection.id);
                        idCategory = selection.parent_id;
                        idTitle = selection.id;
                        strTitle = selection.short_name;
                        this.form_name.setText(strTitle);
                    }
                    // Clearing the id makes submitForm post to /company/add_position.
                    idRefer = "";
                    // Fetches a template for the chosen category and title. The first position
                    // returned is converted to a JSON string and parsed again into posJson, so
                    // later fallbacks read the template.
                    getSpiceManager().execute(new SimpleRequest<PositionResponse>("/company/position_template", params, PositionResponse.class), new BaseListener<PositionResponse>(this) {
                        @Override
                        protected void onSuccess(PositionResponse response) {
                            if ((response != null) && (response.positions!=null && response.positions.length>0)) {
                                dataPosition = JSONObject.toJSON(response.positions[0]).toString();
                                posJson = JSONObject.parseObject(dataPosition);
                                populatePosition(posJson);
                            }
                        }

                        @Override
                        public void onFail(String result) {
                            super.onFail(result);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }
    /**
     * Request for /company/get_position with caller-given params, answered as PositionResponse.
     */
    public static class PositionsRequest extends BaseRequest<PositionResponse> {


        public PositionsRequest(HashMap<String, String> params) {
            super(PositionResponse.class);
            setParam(params);
        }

        @Override
        public String getUrl() {
            return "/company/get_position";
        }
    }

    /**
     * Resets the name to strTitle first. If posJson's company equals the current company id, every
     * field is filled from posJson; otherwise address and location revert to the company's and
     * degree, years and age are reset to unlimited. Both branches then set the detail text and
     * isLoaded.
     */
    private void populatePosition(JSONObject posJson){
        this.form_name.setText(strTitle);
        if(posJson != null) {
            if(posJson.getString("company").equalsIgnoreCase(UserStorage.get().getCompany()._id)) {
                this.form_name.setText(posJson.getString("position_name"));
                this.form_intro.setText(posJson.getString("position_short_name"));
                // Only an empty string triggers the company fallback. The location gets text only
                // and no value, so collectData takes province, city and area ids from posJson.
                this.form_address.setText("".equals(posJson.getString("position_address")) ? UserStorage.get().getCompany().company_address: posJson.getString("position_address"));
                this.form_location.setText("".equals(posJson.getString("position_location")) ? UserStorage.get().getCompany().company_location: posJson.getString("position_location"));
                this.form_hirenum.setText(posJson.getString("position_headcount"));

                // The stored salary is a name. Its index in salary_names selects the value at the
                // same index in salary_values, and with no match the salary field stays unchanged.
                String positionSalaryName = posJson.getString("position_salary");
                String[] salaryValues = getResources().getStringArray(R.array.salary_values);
                String[] salaryNames = getResources().getStringArray(R.array.salary_names);

                int i;
                for(i=0; i<salaryNames.length; i++){
                    if(salaryNames[i].equals(positionSalaryName)){
                        this.form_salary.setText(salaryNames[i]);
                        this.form_salary.setValue(salaryValues[i]);
                        break;
                    }
                }

                this.form_salary_base.setText(posJson.getString("position_base_salary"));
                String tags = "";
                // Tags may be plain strings or objects with a name; both are joined with commas.
                // For example, ["包住",{"name":"餐补"}] gives "包住,餐补". This sets text only;
                // itemsChecked is rebuilt from posJson when the dialog opens.
                JSONArray tagsObj = JSONObject.parseArray(posJson.getString("position_tags"));
                if (tagsObj != null) {
                    for (i = 0; i < tagsObj.size(); i++) {
                        if (tagsObj.get(i) instanceof String) {
                            tags += tagsObj.get(i) + ",";
                        } else if (tagsObj.get(i) instanceof JSONObject) {
                            JSONObject obj = (JSONObject) JSONObject.parseArray(posJson.getString("position_tags")).get(i);
                            tags += obj.get("name") + ",";
                        }
                    }
                    if(tags.length()>0) tags = tags.substring(0, tags.length()-1);

                }
                this.form_welfare.setText(tags);

                this.form_workhours.setText(posJson.getString("position_working_hours"));
                this.form_restdays.setText(posJson.getString("position_break_days"));

                // The raw code is stored as the value, and populateDegree and populateWorkYear
                // below set the matching label.
                this.form_degree.setValue(posJson.getString("position_degree"));

                this.form_work_years.setValue(posJson.getString("position_year"));

                this.ageSelectorView.populate(posJson.getString("position_age_from"), posJson.getString("position_age_to"));

                populateDegree(posJson.getString("position_degree"));
                populateWorkYear(posJson.getString("position_year"));
            }else{
                this.form_address.setText(UserStorage.get().getCompany().company_address);
                this.form_location.setText(UserStorage.get().getCompany().company_location);
                this.form_degree.setValue("-1");
                this.form_work_years.setValue("-1");
                this.ageSelectorView.populate("","");


                this.form_degree.setText("不限");
                this.form_work_years.setText("不限");
            }
            this.form_detail.setText(posJson.getString("position_intro"));
            isLoaded = true;
        }
    }

    /**
     * Checks the fields in collectData's insertion order and shows a message only for the first
     * failing key found in keyToastOverrideMap. An empty, null or "null" value fails unless its
     * key is whitelisted. Empty age keys are skipped because they mean unlimited, but
     * AgeSelectorView.ILLEGAL_AGE fails.
     */
    private void submitForm(){
        if(isLoaded) {
            LinkedHashMap<String, String> params = collectData();

            for(Map.Entry<String,  String> it : params.entrySet()) {
                String strV = it.getValue();
                if ((TextUtils.isEmpty(strV)|| strV.equalsIgnoreCase("null")) && (!formKeyWhiteList.contains(it.getKey()))) {
                    if((it.getKey().equals("position_age_from")) || (it.getKey().equals("position_age_to"))) continue;
                    if(keyToastOverrideMap.containsKey(it.getKey())) {
                        toast(keyToastOverrideMap.get(it.getKey()));
                        return;
                    }
                }
                else if((strV.equals(AgeSelectorView.ILLEGAL_AGE)) && (!formKeyWhiteList.contains(it.getKey()))) {
                    if(keyToastOverrideMap.containsKey(it.getKey())) {
                        toast(keyToastOverrideMap.get(it.getKey()));
                        return;
                    }
                }
            }
            String url = "";
            Company company = UserStorage.get().getCompany();
            // Both branches add the company id; editing also sends position_id and uses
            // /company/save_position.
            if (TextUtils.isEmpty(idRefer)) {
                params.put("company", company._id);
                url ="/company/add_position";
            } else {
                params.put("company", company._id);
                params.put("position_id", idRefer);
                url ="/company/save_position";
            }
            // After a successful save, an authenticate_status other than "0" or "2" closes the
            // form. Otherwise a non-cancelable dialog offers company verification, and both of its
            // buttons finish the activity.
            getSpiceManager().execute(new SimpleRequest<BaseResponse>(url, params, BaseResponse.class), new BaseListener<BaseResponse>(){
                @Override
                protected void onSuccess(BaseResponse baseResponse) {
                    super.onSuccess(baseResponse);
                    if(!UserStorage.get().getCompany().authenticate_status.equals("0") && !UserStorage.get().getCompany().authenticate_status.equals("2")){
                        finish();
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setTitle("企业认证，招聘效果更好")
                                .setMessage("根据统计，认证后招聘效果平均提高6.7倍")
                                .setPositiveButton("立即认证", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        CompanyVerifyActivity.actionVerify(getActivity());
                                        finish();
                                    }
                                })
                                .setNegativeButton("下次认证", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });

                        builder.create();
                        builder.setCancelable(false);
                        builder.show();
                    }
                }
                // After the base handling, the server message is also shown as a toast.
                public void onFail(String errorMessage) {
                    super.onFail(errorMessage);
                    toast(errorMessage);
                }
            });
        }
    }
    /**
     * LinkedHashMap keeps insertion order, which sets the order submitForm checks fields in.
     * String.valueOf turns a null text into "null", which submitForm treats as empty.
     */
    private LinkedHashMap<String, String> collectData(){
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("position_category", idCategory);
        params.put("position_title", idTitle);
        // The section is the first two characters of a title longer than 2; for example, "010203"
        // gives "01".
        if(idTitle!=null && idTitle.length()>2) params.put("position_section", idTitle.substring(0,2));
        params.put("position_telephone", UserStorage.get().getCompany().company_telphone);
        params.put("position_name", String.valueOf(this.form_name.getText()));
        params.put("position_short_name", String.valueOf(this.form_intro.getText()));
        // The placeholder text is sent as an empty location, so validation asks the user to pick
        // one.
        params.put("position_location", String.valueOf(form_location.getText()=="请选择" ? "":form_location.getText()));
        // Ids come from the picked value first, then from posJson. If neither exists, or parsing
        // fails, position_location is replaced with null so submitForm stops with the location
        // message.
        try {
            if(form_location.getValue()!=null) {

                FriendUser.ExpectedLocation expectedLocation = objectMapper.readValue(form_location.getValue(),FriendUser.ExpectedLocation.class);
                params.put("province_id", expectedLocation.province_id);
                params.put("city_id", expectedLocation.city_id);
                params.put("area_id", expectedLocation.area_id);
            } else if(posJson != null){
                params.put("province_id", posJson.getString("province_id"));
                params.put("city_id", posJson.getString("city_id"));
                params.put("area_id", posJson.getString("area_id"));
            }
            else params.put("position_location", null);
        } catch (NullPointerException e){
            e.printStackTrace();
            params.put("position_location", null);
        } catch (IOException e1) {
            e1.printStackTrace();
            params.put("position_location", null);
        }

        params.put("position_address", String.valueOf(this.form_address.getText()));
        params.put("position_headcount", String.valueOf(this.form_hirenum.getText()));
        // An unpicked salary is sent as "", which submitForm rejects with the salary message.
        if(form_salary.getValue() != null)
            params.put("position_salary", this.form_salary.getValue());
        else
            params.put("position_salary", "");
        params.put("position_base_salary", String.valueOf(this.form_salary_base.getText()));

        // Each checked label becomes {"name": label, "tags": "[]"} and the list is sent as its
        // string form. With nothing checked, posJson's tags are used, with "[]" turned into "" so
        // validation flags it; with no posJson the value is "".
        boolean bTags = false;
        ArrayList<JSONObject> position_tags = new ArrayList<>();
        for (int i=0; i<itemsChecked.length; i++){
            if (itemsChecked[i]) {
                JSONObject obj = new JSONObject();
                obj.put("name", items[i]);
                obj.put("tags", "[]");
                position_tags.add(obj);
                bTags = true;
            }
        }

        if(bTags) {
            params.put("position_tags", position_tags.toString());
        }
        else if(posJson != null) {
            params.put("position_tags", posJson.getString("position_tags").equals("[]") ? "": posJson.getString("position_tags"));
        }
        else params.put("position_tags", "");

        params.put("position_working_hours", String.valueOf(this.form_workhours.getText()));
        params.put("position_break_days", String.valueOf(this.form_restdays.getText()));

        // A value of "0" is sent as "" and any other value, including "-1", as is. A null value
        // falls back to posJson, then to "".
        if(this.form_degree.getValue() != null)
            params.put("position_degree", String.valueOf(this.form_degree.getValue()).equals("0") ? "":String.valueOf(this.form_degree.getValue()));
        else if(posJson != null){
            params.put("position_degree", posJson.getString("position_degree").equals("0") ? "": posJson.getString("position_degree"));
        }
        else params.put("position_degree", "");

        if(this.form_work_years.getValue() != null)
            params.put("position_year", String.valueOf(this.form_work_years.getValue()).equals("0") ? "" :String.valueOf(this.form_work_years.getValue()));
        else if(posJson != null){
            params.put("position_year", posJson.getString("position_year").equals("0") ? "": posJson.getString("position_year"));
        }
        else params.put("position_year", "");

        // Unlimited age sends two empty strings, which submitForm skips. Otherwise the selector's
        // values are sent, and AgeSelectorView.ILLEGAL_AGE there triggers a message.
        if(ageSelectorView.isAgeUnlimited()) {
            params.put("position_age_from", "");
            params.put("position_age_to", "");
        }
        else {
            params.put("position_age_from", ageSelectorView.getAgeFrom());
            params.put("position_age_to", ageSelectorView.getAgeTo());
        }
        params.put("position_intro", String.valueOf(this.form_detail.getText()));
        return params;
    }

    /**
     * Welfare labels shown in the dialog. Each index matches itemsChecked, and the same strings
     * are compared by findCheck and sent as tag names.
     */
    private final String[] items = {"包住", "包吃", "住楼房", "有wifi", "有空调", "带薪年假", "餐补", "房补", "失业保险", "生育保险", "养老保险", "医疗保险", "工伤保险", "加班补助", "做五休二", "住房公积金", "交通补助", "话补", "年底双薪", "员工体检", "住房公积金"};

    /**
     * Sized from items when the instance is built, so it exists before onCreate. It is shared by
     * the welfare dialog and collectData.
     */
    private boolean[] itemsChecked = new boolean[items.length];


    /**
     * Only the title's right button is handled; any other view id is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.titleBtnRight:
                this.submitForm();
                break;
            default:
                break;
        }
    }
    /**
     * Dialog 0 is the loading dialog used by loadData. Cancelling it closes the activity unless it
     * is already destroyed.
     */
    @Nullable
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case 0:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage("正在加载...");
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!NewPositionActivity.this.isActivityDestroyed()) {
                            NewPositionActivity.this.finish();
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id, args);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Maps a work-year code to its label. null and unknown codes leave the text unchanged. The
     * labels are written here rather than looked up in the picker's resource arrays.
     */
    private void populateWorkYear(String code)
    {
        if(code != null) {
            if (code.equals("-1"))
                form_work_years.setText("不限");
            else if (code.equals("1"))
                form_work_years.setText("应届生");
            else if (code.equals("2"))
                form_work_years.setText("无经验");
            else if (code.equals("3"))
                form_work_years.setText("1年以内");
            else if (code.equals("4"))
                form_work_years.setText("1-3年");
            else if (code.equals("5"))
                form_work_years.setText("3-5年");
            else if (code.equals("6"))
                form_work_years.setText("5年以上");
        }
    }
    /**
     * Same mapping for degree codes. null and unknown codes leave the current text unchanged.
     */
    private void populateDegree(String code)
    {
        if(code != null) {
            if (code.equals("-1"))
                form_degree.setText("不限");
            else if (code.equals("1"))
                form_degree.setText("初中及以下");
            else if (code.equals("2"))
                form_degree.setText("高中");
            else if (code.equals("3"))
                form_degree.setText("中专/技校");
            else if (code.equals("4"))
                form_degree.setText("大专");
            else if (code.equals("5"))
                form_degree.setText("本科");
            else if (code.equals("6"))
                form_degree.setText("硕士及以上");
        }
    }

}
