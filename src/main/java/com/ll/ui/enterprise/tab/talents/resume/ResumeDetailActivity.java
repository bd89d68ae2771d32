/*
 * Shows a job seeker's resume to a company user and offers the actions that fit the state of an
 * application. A launch goes through one of the two actionDetail helpers. onCreate reads the
 * intent through parseIntent, builds the read-only form rows, wires the two checkboxes and calls
 * loadData. loadData fetches the user from /user/get and fills the views through populateResume
 * and then populateButtons. Action buttons send company requests that either update applyStatus
 * and redraw the buttons, or post sticky EventBus events and close the screen. The activity
 * receives sticky events only between onStart and onStop.
 */
package com.ll.ui.enterprise.tab.talents.resume;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.common.io.CharStreams;
import com.ll.App;
import com.ll.R;
import com.ll.model.Apply;
import com.ll.ui.controllers.ExperienceListController;
import com.ll.ui.controllers.ImageFlowController;
import com.ll.ui.frameworks.BaseActivity;
import com.ll.utils.TimeUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.cloud.CloudManager;
import com.soldavio.model.Position;
import com.soldavio.model.User;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.BaseResponse;
import com.soldavio.response.UserResponse;
import com.soldavio.storage.UserStorage;
import com.soldavio.widget.BaseForm;
import com.soldavio.widget.FormEditText;
import com.soldavio.widget.FormTextView;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResumeDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code handed to ImageFlowController through its callback, so that results of picks it
     * starts can be recognised.
     */
    private static final int REQ_PICK = 1;

    /**
     * Checked in onActivityResult: a RESULT_OK answer under this code ticks the interview-notice
     * checkbox.
     */
    static final int REQ_INTERVIEW_INVITE = 2;

    /**
     * Possible values of apply.type. populateButtons chooses its branch by comparing applyType
     * with these two constants.
     */
    private static final int APPLY_TYPE_FROMUSER = 1;
    private static final int APPLY_TYPE_FROMBUSINESS = 2;
    /**
     * Status of the current application: WAIT, ACCEPT, REFUSED or DELETE, while null or empty
     * means nothing has been sent yet. It is changed locally after accept and send requests so
     * that populateButtons can redraw without reloading.
     */
    private String applyStatus;
    private int applyType;
    /**
     * Set only when the screen is opened with isApply true. The checkbox listeners and the accept,
     * reject and delete actions read its _id.
     */
    private Apply apply;
    private Position position;
    private User user;
    private ExperienceListController experienceListController;
    private ObjectMapper objectMapper;
    private ViewGroup formContainer;
    private ViewGroup formContainerResume;
    private FormEditText form_username;
    private TextView textViewGender;
    private FormTextView form_birthday;
    private FormTextView form_work_years;
    private FormTextView form_degree;
    private FormTextView form_current_location;
    private FormTextView form_work_opinion;
    private FormTextView form_salary;
    private FormTextView form_expect_location;
    private FormTextView form_expect_title;
    private FormTextView form_experience;
    private LinearLayout form_experience_container;
    private View layoutRejectOrAccept;
    private View layoutInterviewOrDial;
    private View layoutSendGanlan;
    private View layoutGanlanStatus;
    private View layoutDelete;
    private CheckBox checkBoxDialFinish;
    private CheckBox checkBoxSendNoticeFinish;

    private TextView textViewGanLanStatus;
    private boolean isLoaded = false; // true表示已经加载完数据，False表示还在加载
    @InjectView(R.id.scrollView)
    ScrollView scrollView;
    private FrameLayout frameLayoutAlbum;
    private ImageFlowController imageFlowController;

    private static FormTextView.NameValueMapper nameValueMapper;

    /**
     * True when the screen was opened with an apply bundle. It decides whether populateButtons
     * uses the application branches or only the send-or-waiting pair, and it is cleared after a
     * send succeeds.
     */
    private boolean isApply;

    /**
     * Id of the user whose resume is shown. It comes from apply.user_id or from the intent extra,
     * and it is sent with /user/get and /company/send_apply.
     */
    private String userId = null;

    /**
     * Opens the screen for an existing application. The bundle must hold a Serializable Apply
     * under the key apply, which parseIntent reads back.
     */
    public static void actionDetail(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, ResumeDetailActivity.class);
        intent.putExtras(bundle);
        intent.putExtra("isApply", true);
        activity.startActivity(intent);
    }

    /**
     * Opens the screen for a user with no application context. Only the id travels, so apply,
     * applyType and applyStatus keep their defaults.
     */
    public static void actionDetail(Activity activity, String userId) {
        Intent intent = new Intent(activity, ResumeDetailActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("isApply", false);
        activity.startActivity(intent);
    }

    /**
     * Must run before loadData, because userId is the request parameter. The flag defaults to true
     * when the extra is missing, so such an intent is treated as an application and must carry
     * apply.
     */
    public void parseIntent() {
        isApply = getIntent().getBooleanExtra("isApply", true);
        if (isApply) {
            apply = (Apply) getIntent().getSerializableExtra("apply");
            userId = apply.user_id;
            applyType = apply.type;
            position = apply.position;
            applyStatus = apply.status;
        } else {
            userId = getIntent().getStringExtra("userId");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseIntent();
        objectMapper = new ObjectMapper();
        setContentView(R.layout.resume_detail_activity);
        // Injection binds scrollView and the @OnClick handlers. It has to follow setContentView so
        // that the ids exist in the inflated layout.
        ButterKnife.inject(this);

        layoutRejectOrAccept = findView(R.id.layout_rejectOrAccept);
        layoutInterviewOrDial = findView(R.id.layout_interviewOrDial);
        layoutSendGanlan = findView(R.id.layout_sendGanlan);
        layoutGanlanStatus = findView(R.id.layout_ganLanStatus);
        textViewGanLanStatus = findView(R.id.textView_ganLan_status);
        checkBoxDialFinish = findView(R.id.checkBox_dial_finish);
        checkBoxSendNoticeFinish = findView(R.id.checkBox_sendNotice_finish);
        layoutDelete = findView(R.id.layout_delete);
        formContainer = findView(R.id.formContainer);
        formContainerResume = findView(R.id.formContainerResume);
        frameLayoutAlbum = findView(R.id.frameLayOutAlbum);
        // Each row adds itself to the container it is given, so the construction order here is the
        // display order within formContainer and within formContainerResume.
        form_username = new FormEditText(getContext(), formContainer, "真实姓名", "");

        // The gender text sits inside the name row's widget container, to the right of the name,
        // and populateResume fills it in.
        textViewGender = new TextView(this);
        textViewGender.setGravity(Gravity.CENTER_VERTICAL);
        textViewGender.setTextColor(Color.parseColor("#999999"));
        textViewGender.setTextSize(16);
        textViewGender.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        form_username.getWidgetContainer().addView(textViewGender);
        textViewGender.setVisibility(View.VISIBLE);
        form_birthday = new FormTextView(getContext(), formContainer, "出生年月", "");
        // The birthday is stored in the data pattern from TimeUtils and shown in the year-month
        // pattern of getSimpleDateFormat, and this mapper converts both ways. On a ParseException
        // the stack trace is printed and null is returned.
        form_birthday.setNameValueMapper(new FormTextView.NameValueMapper() {
            @Override
            public String valueToName(String value) {
                String name = null;
                try {
                    name = getSimpleDateFormat().format(getSimpleDateFormatForData().parse(value));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return name;
            }

            @Override
            public String nameToValue(String name) {
                String value = null;
                try {
                    value = getSimpleDateFormatForData().format(getSimpleDateFormat().parse(name));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return value;
            }
        });
        // enableForm turns off focus and clicks, so these rows only display values on this screen.
        enableForm(form_username, false);
        enableForm(form_birthday, false);

        // Used for display only: populateResume limits it to one image and turns off adding and
        // deleting.
        imageFlowController = new ImageFlowController(this, new ImageFlowController.Callback() {
            @Override
            public int getRequest() {
                return REQ_PICK;
            }
        });

        // The names and values arrays let setValue in populateResume take a stored experience or
        // degree code and show the matching display name.
        form_work_years = new FormTextView(getContext(), formContainerResume, "工作年限", "");
        form_work_years.setOnClickDialogItems(getResources().getStringArray(R.array.work_experience_names), getResources().getStringArray(R.array.work_experience_values));
        enableForm(form_work_years, false);
        form_degree = new FormTextView(getContext(), formContainerResume, "学历", "");
        form_degree.setOnClickDialogItems(getResources().getStringArray(R.array.education_names), getResources().getStringArray(R.array.education_values));
        enableForm(form_degree, false);
        form_current_location = new FormTextView(getContext(), formContainerResume, "现居住地", "");
        form_salary = new FormTextView(getContext(), formContainerResume, "期望薪资", "");

        // Suffix label placed after the salary value inside the same row. Its right padding is 8
        // times App.getDip1, cast to int.
        TextView textViewSalaryLabel = new TextView(this);
        textViewSalaryLabel.setText("元以上");
        textViewSalaryLabel.setGravity(Gravity.CENTER_VERTICAL);
        textViewSalaryLabel.setTextColor(Color.parseColor("#999999"));
        textViewSalaryLabel.setTextSize(16);
        textViewSalaryLabel.setPadding(0, 0, (int) (8 * App.getDip1()), 0);
        textViewSalaryLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        form_salary.getWidgetContainer().addView(textViewSalaryLabel);

        // The extra false argument is passed to these two rows only. Its effect is defined inside
        // FormTextView.
        form_expect_title = new FormTextView(getContext(), formContainerResume, "求职方向", "", false);
        form_expect_location = new FormTextView(getContext(), formContainerResume, "目标地点", "", false);
        form_experience = new FormTextView(getContext(), formContainerResume, "工作经历", "");
        // ExperienceListController draws the experience entries into this vertical container,
        // which is appended after the last resume row. loadData can scroll this container into
        // view.
        form_experience_container = new LinearLayout(this);
        form_experience_container.setOrientation(LinearLayout.VERTICAL);
        experienceListController = new ExperienceListController(this, this, form_experience_container);
        formContainerResume.addView(form_experience_container);

        // Reports whether the interview notice is done. The new checked state is sent as 1 or 0
        // together with the apply id. A sticky event is posted only after the server reports
        // success, and a failure only shows a toast.
        checkBoxSendNoticeFinish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Declared final so the inner listener can post it. It records which way the flag
                // went, for example hasInterviewedYes when the box is checked.
                final String action;
                HashMap<String, Object> param = new HashMap<String, Object>();
                param.put("apply_id", apply._id);
                if (checkBoxSendNoticeFinish.isChecked()) {
                    param.put("has_interviewed", 1);
                    action = "hasInterviewedYes";
                } else {
                    param.put("has_interviewed", 0);
                    action = "hasInterviewedNo";
                }
                getSpiceManager().execute(new SimpleRequest<BaseResponse>("/company/apply_interviewed", param, BaseResponse.class),
                        new BaseListener<BaseResponse>() {

                            @Override
                            protected void onSuccess(BaseResponse baseResponse) {
                                super.onSuccess(baseResponse);
                                EventBus.getDefault().postSticky(new ResumeDetailEventHasInterviewed(action));
                            }

                            @Override
                            public void onFail(String errorMessage) {
                                super.onFail(errorMessage);
                                toast("保存失败");
                            }
                        });
            }
        });
        // Same flow as the interview checkbox, but for the called flag: it posts to
        // /company/apply_called and then sends a ResumeDetailEventHasCalled event.
        checkBoxDialFinish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String action;
                HashMap<String, Object> param = new HashMap<String, Object>();
                param.put("apply_id", apply._id);
                if (checkBoxDialFinish.isChecked()) {
                    param.put("has_called", 1);
                    action = "hasCalledYes";
                } else {
                    param.put("has_called", 0);
                    action = "hasCalledNo";
                }
                getSpiceManager().execute(new SimpleRequest<BaseResponse>("/company/apply_called", param, BaseResponse.class),
                        new BaseListener<BaseResponse>() {

                            @Override
                            protected void onSuccess(BaseResponse baseResponse) {
                                super.onSuccess(baseResponse);
                                EventBus.getDefault().postSticky(new ResumeDetailEventHasCalled(action));
                            }

                            @Override
                            public void onFail(String errorMessage) {
                                super.onFail(errorMessage);
                                toast("保存失败");
                            }

                        });
            }
        });
        // Loads without scrolling. Passing true would also move focus to the experience list once
        // the views are filled.
        loadData(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sticky registration also delivers at once the last sticky event of each subscribed type.
        // It pairs with unregister in onStop, so no events arrive while the activity is stopped.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reads titles.json from assets on every call and walks each top-level array in it. It returns
     * the first object whose id string equals the given id. Values that are not arrays, and
     * entries that are not objects, are skipped. It returns null when nothing matches, or when
     * reading or parsing fails, in which case the trace is printed. The id must be non-null,
     * because equals is called on it.
     */
    public static JSONObject findTitleObjectById(String id, Context context) {
        try (InputStreamReader inputStreamReader = new InputStreamReader(context.getAssets().open("titles.json"))) {
            String titlesString = CharStreams.toString(inputStreamReader);
            JSONObject rootObject = new JSONObject(titlesString);
            Iterator<String> keys = rootObject.keys();
            while (keys.hasNext()) {
                Object key = keys.next();
                if (key instanceof String) {
                    String keyString = (String) key;
                    Object valueObject = rootObject.get(keyString);
                    if (valueObject instanceof JSONArray) {
                        JSONArray array = (JSONArray) valueObject;
                        for (int i = 0; i < array.length(); ++i) {
                            Object itemObject = array.get(i);
                            if (itemObject instanceof JSONObject) {
                                JSONObject itemJson = (JSONObject) itemObject;
                                if (itemJson.has("id")) {
                                    if (id.equals(itemJson.getString("id"))) {
                                        return itemJson;
                                    }
                                }
                            }
                        }
                    }

                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Places the grey arrow drawable at the right end of the text, with a gap of 4 times
     * App.getDip1.
     */
    private void addRightArrow(TextView widgetView) {
        widgetView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_grey_arrow_right, 0);
        widgetView.setCompoundDrawablePadding((int) (App.getDip1() * 4));
    }

    /**
     * Turns focus and clicks on the widget, and clicks on its container, on or off together. It is
     * static so it can be used with any BaseForm.
     */
    public static void enableForm(BaseForm form, boolean enable) {
        form.getWidgetView().setFocusable(enable);
        form.getWidgetView().setClickable(enable);
        form.getWidgetContainer().setClickable(enable);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Shows dialog 0, the loading spinner, and fetches the user by userId. On success with a user
     * it fills the resume first and then the buttons; a null user only shows a toast. A request
     * failure closes the screen, while onFail only shows a toast. onFinish dismisses the spinner
     * in every case.
     */
    private void loadData(final boolean scroll) {
        showDialogSafely(0);
        Map<String, String> param = new HashMap<String, String>();
        param.put("user_id", userId);
        getSpiceManager().execute(new SimpleRequest<UserResponse>("/user/get", param, UserResponse.class), new BaseListener<UserResponse>(this) {

            @Override
            protected void onSuccess(UserResponse response) {
                if (null != response.user) {
                    user = response.user;
                    populateResume(user);
                    populateButtons(user, isApply);
                    // scrollView comes from injection. requestChildFocus asks it to bring the
                    // experience container into view.
                    if (scroll && scrollView != null) {
                        scrollView.requestChildFocus(form_experience_container, form_experience_container);
                    }
                } else {
                    toast("用户信息不存在");
                }
            }

            @Override
            public void onFail(String errorMessage) {
                toast("用户信息获取失败");
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                finish();
            }

            @Override
            public void onFinish(UserResponse response, SpiceException spiceException) {
                dismissDialogQuietly(0);
            }
        });
    }

    private void populateResume(User user) {
        if (null != user) {
            // isLoaded is false while the fields are being set and becomes true once all of them
            // are filled, so readers can tell that population is in progress.
            isLoaded = false;
            form_username.setText(getNonEmptyString(user.fullname));
            form_birthday.setValue(user.birthday);
            form_work_years.setValue(user.experience);
            form_salary.setText(user.salary);
            form_current_location.setText(getNonEmptyString(user.current_location));
            form_degree.setValue(user.degree);
            updateAvatar();

            ArrayList<Pair<String, String>> fileKeyTypeList = new ArrayList<Pair<String, String>>();
            fileKeyTypeList.clear();
            // Album in display-only mode: at most one image, with no adding or deleting.
            imageFlowController.maxImgs=1;
            imageFlowController.delImg =false;
            imageFlowController.addImg = false;
            // The album frame is hidden when the user has no files. The controller still receives
            // the list, which is empty in that case.
            if (user.files==null||user.files.length==0){
                frameLayoutAlbum.setVisibility(View.GONE);
            }
            if (user.files != null) {
                for (Map<String, String> file : user.files) {
                    // Only entries with both keys are kept. Each one becomes a Pair with the url
                    // first and the type second.
                    if (file.containsKey("file_type") && file.containsKey("file_url")) {
                        Pair<String, String> pair = new Pair<String, String>(file.get("file_url"), file.get("file_type"));
                        fileKeyTypeList.add(pair);
                    }
                }
            }
            imageFlowController.putListAndPopulate(fileKeyTypeList);
            // A gender code of "1" shows the first label. Any other value, including null, shows
            // the second.
            textViewGender.setText((("1".equals(user.gender)) ? " 女 " : " 男 "));
            experienceListController.populateValues(user);

            // Builds a list with a leading space before each item; for example, locations A and B
            // give " A B". With no locations, the placeholder 无 is shown instead.
            String expectLocationName = "";
            if (user.expected_locations == null || user.expected_locations.length == 0) {
                expectLocationName = "无";
            } else {
                for (int i = 0; i < user.expected_locations.length; i++) {
                    expectLocationName += " " + user.expected_locations[i].toString();
                }
            }
            form_expect_location.setText(getNonEmptyString(expectLocationName));

            // Same joining as the locations. This text is set directly, without getNonEmptyString.
            String expectTitleName = "";
            if (user.expected_works == null || user.expected_works.length == 0) {
                expectTitleName = "无";
            } else {
                for (int i = 0; i < user.expected_works.length; i++)
                    expectTitleName += " " + user.expected_works[i].toString();
            }
            form_expect_title.setText(expectTitleName);


            isLoaded = true;
        }


    }

    /**
     * Shows the action area that matches applyType and applyStatus, and splices the user's
     * fullname into the status text. Each branch hides one layout first and otherwise only makes
     * views visible.
     */
    private void populateButtons(User user, boolean isApply) {
        if (isApply) {
            layoutRejectOrAccept.setVisibility(View.GONE);

            // Application sent by the user. WAIT offers reject or accept. ACCEPT shows the
            // interview and dial controls, with the checkboxes set from the stored flags, where 1
            // means done. REFUSED shows a status line.
            if (APPLY_TYPE_FROMUSER == applyType) {
                if ("WAIT".equals(applyStatus)) {
                    layoutRejectOrAccept.setVisibility(View.VISIBLE);
                } else if ("ACCEPT".equals(applyStatus)) {
                    layoutInterviewOrDial.setVisibility(View.VISIBLE);
                    checkBoxSendNoticeFinish.setChecked(apply.has_interviewed == 1);
                    checkBoxDialFinish.setChecked(apply.has_called == 1);
                } else if ("REFUSED".equals(applyStatus)) {
                    layoutGanlanStatus.setVisibility(View.VISIBLE);
                    textViewGanLanStatus.setBackgroundResource(R.color.activity_bg);
                    textViewGanLanStatus.setText("已经拒绝了" + user.fullname);
                } else if ("DELETE".equals(applyStatus)) {

                }
            } else if (APPLY_TYPE_FROMBUSINESS == applyType) {
                if (null == applyStatus || "".equals(applyStatus)) {
                    layoutSendGanlan.setVisibility(View.VISIBLE);
                } else if ("WAIT".equals(applyStatus)) {
                    layoutGanlanStatus.setVisibility(View.VISIBLE);
                    textViewGanLanStatus.setText(user.fullname + "正在考虑中...");
                } else if ("ACCEPT".equals(applyStatus)) {
                    layoutInterviewOrDial.setVisibility(View.VISIBLE);
                    checkBoxSendNoticeFinish.setChecked(apply.has_interviewed == 1);
                    checkBoxDialFinish.setChecked(apply.has_called == 1);
                } else if ("REFUSED".equals(applyStatus)) {
                    layoutGanlanStatus.setVisibility(View.VISIBLE);
                    // Sets the status line height to 38 dp, converted to pixels for the current
                    // display metrics.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38, getResources().getDisplayMetrics()));
                    textViewGanLanStatus.setLayoutParams(params);
                    textViewGanLanStatus.setBackgroundResource(R.color.activity_bg);
                    textViewGanLanStatus.setText(user.fullname + "居然拒绝了橄榄枝");
                    layoutDelete.setVisibility(View.VISIBLE);
                } else if ("DELETE".equals(applyStatus)) {
                }
            }
        } else {
            // Opened by user id only. applyStatus stays null until a send succeeds, at which point
            // it becomes WAIT.
            layoutSendGanlan.setVisibility(View.GONE);
            if (null == applyStatus || "".equals(applyStatus)) {
                layoutSendGanlan.setVisibility(View.VISIBLE);
            } else if ("WAIT".equals(applyStatus)) {
                layoutGanlanStatus.setVisibility(View.VISIBLE);
                textViewGanLanStatus.setText(user.fullname + "正在考虑中...");
            }
        }
    }

    /**
     * Looks up the avatar view on each call and loads the preview url that CloudManager builds for
     * that view. It reads the user field, so it must run after loadData has stored the user.
     */
    private void updateAvatar() {
        ImageView imageViewAvatar = findView(R.id.imageViewAvatar);
        ImageLoader.getInstance().displayImage(CloudManager.makePreviewUrl(user.photo, imageViewAvatar), imageViewAvatar, App.getDisplayImageOptionForUser(0));
    }

    /**
     * Created lazily by getSimpleDateFormat and reused after that.
     */
    private SimpleDateFormat sdf = null;

    /**
     * Year-month display pattern fixed to GMT+8, so the month shown does not depend on the
     * device's time zone.
     */
    private SimpleDateFormat getSimpleDateFormat() {
        if (null == sdf) {
            sdf = new SimpleDateFormat("yyyy年MM月");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        }
        return sdf;
    }

    private SimpleDateFormat getSimpleDateFormatForData() {
        return TimeUtils.getSDFyyyyMMdd();
    }

    /**
     * One switch handles every action button by id. Accept, send and delete act immediately, while
     * reject first asks for confirmation.
     */
    @OnClick({R.id.btn_reject_resume, R.id.btn_accept_resume, R.id.btn_notify_interview, R.id.btn_dial_phone, R.id.btn_send_ganlan, R.id.btn_delete})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reject_resume:
                // The negative button only closes the dialog. On confirm, the refuse request is
                // sent: success posts a sticky refuse event and finishes, and failure shows the
                // server message as a toast.
                new AlertDialog.Builder(getActivity()).setMessage("确定要拒绝？").setNegativeButton("点错了", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton("确定拒绝", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HashMap<String, String> param = new HashMap<String, String>();
                        param.put("apply_id", apply._id);
                        getSpiceManager().execute(new SimpleRequest<BaseResponse>("/company/refuse_apply", param, BaseResponse.class), new BaseListener<BaseResponse>() {

                            @Override
                            protected void onSuccess(BaseResponse baseResponse) {
                                super.onSuccess(baseResponse);
                                EventBus.getDefault().postSticky(new ResumeDetailEventHandle("refuse"));
                                finish();
                            }

                            @Override
                            public void onFail(String errorMessage) {
                                super.onFail(errorMessage);
                                toast(errorMessage);
                            }
                        });
                    }
                }).create().show();
                break;
            // The screen stays open after accepting. applyStatus becomes ACCEPT locally,
            // populateButtons shows the interview controls without a reload, and then a sticky
            // accept event is posted.
            case R.id.btn_accept_resume:
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("apply_id", apply._id);
                getSpiceManager().execute(new SimpleRequest<BaseResponse>("/company/accept_apply", param, BaseResponse.class), new BaseListener<BaseResponse>() {

                    @Override
                    protected void onSuccess(BaseResponse baseResponse) {
                        super.onSuccess(baseResponse);
                        applyStatus = "ACCEPT";
                        populateButtons(user, isApply);
                        EventBus.getDefault().postSticky(new ResumeDetailEventHandle("accept"));
                    }

                    @Override
                    public void onFail(String errorMessage) {
                        super.onFail(errorMessage);
                        toast(errorMessage);
                    }
                });
                break;
            // Passes the whole apply on to NotifyInterviewActivity.
            case R.id.btn_notify_interview:
                Bundle bundle = new Bundle();
                bundle.putSerializable("apply", apply);
                NotifyInterviewActivity.actionNotifyInterview(getActivity(), bundle);
                break;
            // Opens the dialer with the number prefilled, for example tel:123. The DIAL action
            // only fills in the number and does not place the call.
            case R.id.btn_dial_phone:
                String number = user.mobile;
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
                startActivity(phoneIntent);
                break;
            // Asks the company user to choose a position, then sends an application for this user
            // to the company held in UserStorage. Success sets the status to WAIT and clears
            // isApply, so populateButtons takes its non-application branch and shows the waiting
            // line.
            case R.id.btn_send_ganlan:
                ChoosePosition.get().pickPosition(getContext(), new ChoosePosition.Callback() {

                    @Override
                    public void picked(String positionId) {
                        HashMap<String, String> param = new HashMap<String, String>();
                        param.put("position_id", positionId);
                        param.put("user_id", userId);
                        param.put("company_id", UserStorage.get().getCompany()._id);
                        getSpiceManager().execute(new SimpleRequest<BaseResponse>("/company/send_apply", param, BaseResponse.class), new BaseListener<BaseResponse>() {

                            @Override
                            protected void onSuccess(BaseResponse baseResponse) {
                                super.onSuccess(baseResponse);
                                applyStatus = "WAIT";
                                isApply = false;
                                populateButtons(user, isApply);
                                toast("发送成功");
                            }

                            @Override
                            public void onFail(String errorMessage) {
                                super.onFail(errorMessage);
                                toast(errorMessage);
                            }
                        });
                    }
                });
                break;
            // Deletes the application. Success posts a sticky delete event and closes the screen.
            case R.id.btn_delete:
                HashMap<String, String> deleteParam = new HashMap<String, String>();
                deleteParam.put("apply_id", apply._id);
                getSpiceManager().execute(new SimpleRequest<BaseResponse>("/company/delete_apply", deleteParam, BaseResponse.class), new BaseListener<BaseResponse>() {

                    @Override
                    protected void onSuccess(BaseResponse baseResponse) {
                        super.onSuccess(baseResponse);
                        EventBus.getDefault().postSticky(new ResumeDetailEventHandle("delete"));
                        finish();
                    }

                    @Override
                    public void onFail(String errorMessage) {
                        super.onFail(errorMessage);
                        toast(errorMessage);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Dialog 0 is the loading spinner used by loadData; cancelling it finishes the activity unless
     * it is already destroyed. Dialog 3 is a confirmation dialog whose positive button only shows
     * a toast. Any other id goes to the superclass.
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
                        if (!isActivityDestroyed()) {
                            finish();
                        }
                    }
                });
                return dialog;
            case 3:
                return new AlertDialog.Builder(this).setMessage("确定要举报么?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        toast("提交成功");
                    }
                }).setNegativeButton("取消", null).create();
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For the interview-invite code with RESULT_OK, the checkbox follows the sendSuccess
        // extra, which defaults to false. The sticky event always carries hasInterviewedYes.
        switch (requestCode) {
            case REQ_INTERVIEW_INVITE:
                if (Activity.RESULT_OK == resultCode) {
                    boolean sendSuccess = data.getBooleanExtra("sendSuccess", false);
                    checkBoxSendNoticeFinish.setChecked(sendSuccess);
                    EventBus.getDefault().postSticky(new ResumeDetailEventHasInterviewed("hasInterviewedYes"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Sticky event whose action is refuse, accept or delete, posted after the matching request
     * succeeds.
     */
    public static class ResumeDetailEventHandle {
        public ResumeDetailEventHandle(String action) {
            this.action = action;
        }

        public String action;
    }

    /**
     * Sticky event whose action is hasInterviewedYes or hasInterviewedNo.
     */
    public static class ResumeDetailEventHasInterviewed {
        public ResumeDetailEventHasInterviewed(String action) {
            this.action = action;
        }

        public String action;
    }

    /**
     * Sticky event whose action is hasCalledYes or hasCalledNo.
     */
    public static class ResumeDetailEventHasCalled {
        public ResumeDetailEventHasCalled(String action) {
            this.action = action;
        }

        public String action;
    }
}
