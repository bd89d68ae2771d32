/*
 * Shows a user's profile and, when it belongs to the signed-in user, lets them edit it along with
 * a job-seeking résumé and save it to the server. onCreate builds every form row in code inside
 * two containers, choosing editable or read-only widgets from isMyself, and then loadData fetches
 * /user/get so that populateResume can fill the rows. Pickers for titles, locations, experiences
 * and images run as child activities, and their results come back through onActivityResult; some
 * of these save straight to the server and then reload with doNotLoadAll set, which keeps the
 * typed fields. The title-bar save button runs submitForm, which checks the map from collectData
 * and posts /user/update. A new avatar arrives either as a pick result or as a sticky EventBus
 * event.
 */
package com.ll.ui.tab.setting.profile;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.common.io.CharStreams;
import com.ll.App;
import com.ll.R;
import com.ll.model.FriendUser;
import com.ll.storage.City3Storage;
import com.ll.ui.LoginActivity;
import com.ll.ui.ResumeWizardAddActivity;
import com.ll.ui.controllers.ExperienceListController;
import com.ll.ui.controllers.ImageFlowController;
import com.ll.ui.frameworks.BaseActivity;
import com.ll.ui.media.MediaPickActivity;
import com.ll.ui.tab.friend.MessageConversationActivity;
import com.ll.ui.tab.work.WorkPositionFragment;
import com.ll.utils.TimeUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.cloud.CloudManager;
import com.soldavio.cloud.MediaType;
import com.soldavio.model.BaseModule;
import com.soldavio.model.User;
import com.soldavio.request.BaseListener;
import com.soldavio.request.FollowRequest;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.SimpleResponse;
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
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户简历
 */
public class UserDetailEditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes for the child activities, dispatched in onActivityResult. They must stay
     * distinct, because REQ_PICK is also handed to ImageFlowController through its callback and
     * its results are routed by this code alone.
     */
    private static final int REQ_PICK = 1;
    private static final int REQ_PICK_AVATAR = 2;
    private static final int REQ_POSITION = 3;
    private static final int REQ_LOCATION = 4;
    private static final int REQ_ADD_EXPERIENCE = 5;
    private static final int REQ_CHOOSE_TITLE = 6;

    /**
     * Cleared while populateResume fills the full form and set once it ends. submitForm does
     * nothing until it is true, so a save made before the first load cannot send empty widgets
     * over the stored data.
     */
    private boolean isLoaded = false;

    /**
     * Id of the profile being shown. It comes from the intent, or from the stored signed-in id
     * when the extra is empty.
     */
    private String userId = null;
    /**
     * True when userId equals the stored signed-in id. It decides which fields can be edited,
     * whether the résumé section and save button exist, and which operation buttons show.
     */
    private boolean isMyself = false;

    @InjectView(R.id.scrollView)
    ScrollView scrollView;

    /**
     * Profile rows inside formContainer. They are built for every user, but enableForm makes them
     * unfocusable and unclickable when someone else's profile is shown.
     */
    private FormEditText form_username;
    private FormEditText form_sig;
    private FormTextView form_birthday;
    private FormTextView form_location;
    private FormTextView form_title;
    private FormTextView form_saggi;
    private FormEditText form_hobby;

    /**
     * Résumé rows inside formContainerResume. They are created only when isMyself, so they stay
     * null for other users and every use of them has to sit behind an isMyself check. The
     * job-status row and its radio group are also skipped when the screen opens from a position
     * description.
     */
    private FormTextView form_work_opinion;
    private RadioGroup radioGroupWant;
    private RadioButton radioYes;
    private RadioButton radioNo;
    private FormEditText form_mobile;
    private FormTextView form_current_location;
    private FormEditText form_salary;
    private FormTextView form_expect_title;
    private FormTextView form_expect_location;
    private FormTextView form_experience;
    private FormTextView form_degree;
    private FormTextView form_work_years; // 工作年限

    /**
     * The toggle is shown to the owner and the plain label to everyone else; both sit beside the
     * name field. The toggle's selected state is the gender value that collectData sends.
     */
    private ImageView imageViewGender;
    private TextView textViewGender;

    private ViewGroup formContainer;
    private ViewGroup formContainerResume;

    /**
     * Fills form_experience_container with the user's work experiences; populateValues is called
     * on every load for the owner.
     */
    private ExperienceListController experienceListController;
    private LinearLayout form_experience_container;

    /**
     * Drives the album view; its picks go out and come back under REQ_PICK.
     */
    private ImageFlowController imageFlowController;
    private FrameLayout frameLayoutAlbum;

    /**
     * Turns a picked location into JSON, which is kept as the value of a location row, and
     * collectData reads it back to get the ids.
     */
    private ObjectMapper objectMapper;
    /**
     * Last user returned by /user/get, and null until the first load succeeds. It supplies the
     * avatar, the title fallback in collectData, and the target id for the message and follow
     * buttons.
     */
    private User user;

    /**
     * Keys from collectData that may stay empty in the general check of submitForm. Any other
     * empty key that has a message in ResumeWizardAddActivity.keyToastOverrideMap blocks the save.
     */
    private List<String> formKeyWhiteList = Arrays.asList("sig", "hobby", "current_location", "experience", "expected_works",
            "expected_locations", "degree", "salary", "work_experiences"); // 可以空着的数据
    /**
     * Keys that must be filled, and must not be the text "null", when the job-wanted radio button
     * is checked.
     */
    private List<String> formKeyWorkList = Arrays.asList("current_location", "experience", "degree", "salary", "work_experiences"); // 求职数据
    /**
     * The only field keys checked when the screen was opened from a position description.
     */
    private List<String> formKeyRequireList = Arrays.asList("degree", "salary");

    /**
     * Display date format, created lazily by getSimpleDateFormat.
     */
    private SimpleDateFormat sdf;

    /**
     * Read from the intent. It hides the album, the avatar and the profile rows and leaves out the
     * job-status radio group, which gives a shorter résumé-only form.
     */
    private boolean isFromPositionDesc = false;

    /**
     * Opens the screen for the given user; a null or empty id opens the signed-in user's own
     * profile.
     */
    public static void actionEdit(Context context, String userId) {
        Intent intent = new Intent(context, UserDetailEditActivity.class);
        intent.putExtra("userId", userId);
        context.startActivity(intent);
    }

    /**
     * Same as the other overload, but also passes the flag that switches the screen into its short
     * position-description layout.
     */
    public static void actionEdit(Context context, String userId, Boolean fromPositionDesc) {
        Intent intent = new Intent(context, UserDetailEditActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("fromPositionDesc", fromPositionDesc);
        context.startActivity(intent);
    }

    /**
     * Reads the launch extras. It runs first in onCreate because everything built after it depends
     * on userId and isFromPositionDesc, and the flag defaults to false.
     */
    public void parseIntent() {
        userId = getIntent().getStringExtra("userId");
        isFromPositionDesc = getIntent().getBooleanExtra("fromPositionDesc", false);
    }

    /**
     * Title ids mapped straight to display names, which getParentTitle checks before the resource
     * arrays. It is filled with fixed entries only when viewing another user, so for the owner it
     * stays empty.
     */
    HashMap<String, String> formTitleNameOverride = new HashMap<>();

    /**
     * Builds the whole form in code before any data arrives. populateResume later writes to every
     * field created here, so loadData is called last, once all the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parseIntent();

        objectMapper = new ObjectMapper();

        // Falling back to the stored id means that opening with no id shows the signed-in user's
        // own, editable profile.
        if (TextUtils.isEmpty(userId)) {
            userId = UserStorage.get().getUserId();
        }

        isMyself = userId.equals(UserStorage.get().getUserId());

        setContentView(R.layout.user_detail_activity);

        // Binds scrollView from the layout, so it has to follow setContentView.
        ButterKnife.inject(this);

        formContainer = findView(R.id.formContainer);
        formContainerResume = findView(R.id.formContainerResume);
        frameLayoutAlbum = findView(R.id.frameLayOutAlbum);// 相册

        // The hint text is shown only when the row can be edited; read-only rows get an empty
        // hint.
        form_username = new FormEditText(getContext(), formContainer, "真实姓名", isMyself ? "请输入" : "");
        form_username.getWidgetView().addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Limits the name to 20 characters and to 30 bytes in the platform default
                // charset, and drops the last character on overflow. Example: eleven Chinese
                // characters are 33 bytes in UTF-8, which is over 30 even though the count of 11
                // is well under 20, so the eleventh character is removed.
                if (s.toString().getBytes().length > 30 || s.toString().length() > 20) {
                    BaseActivity.toast("姓名太长了呀");
                    form_username.setText(s.subSequence(0, s.length() - 1).toString());
                }
            }
        });
        // Starts selected, and each tap flips it. collectData sends "0" when it is selected and
        // "1" when it is not.
        imageViewGender = new ImageView(this);
        imageViewGender.setSelected(true);
        imageViewGender.setImageResource(R.drawable.toggle_btn_selectable);
        imageViewGender.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        imageViewGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageViewGender.setSelected(!imageViewGender.isSelected());
            }
        });
        form_username.getWidgetContainer().addView(imageViewGender);

        textViewGender = new TextView(this);
        textViewGender.setGravity(Gravity.CENTER_VERTICAL);
        textViewGender.setTextColor(Color.parseColor("#999999"));
        textViewGender.setTextSize(16);
        textViewGender.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        form_username.getWidgetContainer().addView(textViewGender);

        // The owner gets the toggle and others get the text label, so only one of the two is ever
        // visible.
        imageViewGender.setVisibility(isMyself ? View.VISIBLE : View.GONE);
        textViewGender.setVisibility(isMyself ? View.GONE : View.VISIBLE);

        form_sig = new FormEditText(getContext(), formContainer, "个性签名", isMyself ? "请输入" : "");
        form_birthday = new FormTextView(getContext(), formContainer, "出生年月", isMyself ? "请选择" : "");
        // Converts between the stored data format from TimeUtils and the display format from
        // getSimpleDateFormat. A value that fails to parse is logged and maps to null.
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
        form_birthday.getWidgetView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                form_birthday.getWidgetView().requestFocus();
                // If the stored value parses as a number, it is used as epoch milliseconds for the
                // picker's starting date. Otherwise the picker opens on today's date twenty years
                // back.
                Long currentTimeMil = null;
                try {
                    currentTimeMil = Long.parseLong(form_birthday.getValue());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                GregorianCalendar nowTime = new GregorianCalendar();
                if (currentTimeMil != null) {
                    nowTime.setTimeInMillis(currentTimeMil);
                } else {
                    nowTime.set(GregorianCalendar.YEAR, nowTime.get(GregorianCalendar.YEAR) - 20);
                }

                new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months are zero-based, just like the GregorianCalendar
                        // constructor, so they pass through unchanged. The date is stored in the
                        // data format, and the zodiac row is recomputed from it straight away.
                        GregorianCalendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                        form_birthday.setValue(getSimpleDateFormatForData().format(cal.getTime()));
                        updateSaggiUI();
                    }
                }, nowTime.get(GregorianCalendar.YEAR), nowTime.get(GregorianCalendar.MONTH), nowTime.get(GregorianCalendar.DAY_OF_MONTH)).show();
            }
        });
        // The zodiac row is derived from the birthday, so its container is made unclickable and it
        // changes only through updateSaggiUI or populateResume.
        form_saggi = new FormTextView(getContext(), formContainer, "星座", isMyself ? "请选择生日" : "");
        form_saggi.getWidgetContainer().setClickable(false);

        form_location = new FormTextView(getContext(), formContainer, "我的家乡", isMyself ? "请选择" : "");
        // The picked location is kept in two places: its JSON goes into the row's value and its
        // display name into the row's text. collectData later reads the province, city and area
        // ids back out of that JSON.
        form_location.getWidgetContainer().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                City3Storage.get().pickArea(getContext(), new City3Storage.Callback() {

                    @Override
                    public void picked(String displayName, FriendUser.ExpectedLocation expectedLocation) {
                        try {
                            String locationJson = objectMapper.writeValueAsString(expectedLocation);
                            form_location.setValue(locationJson);
                            form_location.setText(displayName);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        });
        // Tapping opens the title chooser under REQ_CHOOSE_TITLE. The result shows the parent's
        // short name as text and keeps the chosen id as the value.
        form_title = new FormTextView(getContext(), formContainer, isMyself ? "所在行业" : "行业", isMyself ? "请选择" : "");

        form_title.getWidgetView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseTitleWebActivity.actionChooseTitle(getActivity(), REQ_CHOOSE_TITLE, false, false, "所在行业");
            }
        });
        // The shared static mapper turns a stored title id into its name from titles.json.
        form_title.setNameValueMapper(getNameValueMapperForTitle(getContext()));

        form_hobby = new FormEditText(getContext(), formContainer, "兴趣爱好", isMyself ? "请输入" : "");

        // For another user every profile row is switched to read-only, but its text is still
        // shown.
        if (!isMyself) {
            enableForm(form_username, false);
            enableForm(form_sig, false);
            enableForm(form_birthday, false);
            enableForm(form_saggi, false);
            enableForm(form_location, false);
            enableForm(form_title, false);
            enableForm(form_hobby, false);
        }

        // The callback tells the controller which request code to use, so the images it starts
        // picking come back to the REQ_PICK case of onActivityResult.
        imageFlowController = new ImageFlowController(this, new ImageFlowController.Callback() {
            @Override
            public int getRequest() {
                return REQ_PICK;
            }
        });

        // The message, follow and report buttons appear only on other users' profiles.
        findView(R.id.operationContainer).setVisibility(isMyself ? View.GONE : View.VISIBLE);

        // Fixed display names for certain title ids, used by getParentTitle before it searches the
        // resource arrays.
        if (!isMyself) {
            formTitleNameOverride.clear();
            formTitleNameOverride.put("1801", "销售");
            formTitleNameOverride.put("1802", "物流");
            formTitleNameOverride.put("1803", "地产");
            formTitleNameOverride.put("1804", "行政");
            formTitleNameOverride.put("1805", "金融/保险");
            formTitleNameOverride.put("1806", "物流");
            formTitleNameOverride.put("1807", "物流");
            formTitleNameOverride.put("1808", "销售");
            formTitleNameOverride.put("1809", "技工/工人");
        }

        if (isMyself) {
            // Position-description mode hides the album, the avatar and the profile rows, so only
            // the résumé rows below remain.
            if (isFromPositionDesc) {
                frameLayoutAlbum.setVisibility(View.GONE);
                findView(R.id.imageViewAvatarContainer).setVisibility(View.GONE);
                formContainer.setVisibility(View.GONE);
            } else {
                // Job-status row. Its radio group replaces the usual widget, and the checked
                // button sets work_opinion and decides whether the job fields are required.
                form_work_opinion = new FormTextView(getContext(), formContainerResume, "求职状态", "");
                radioGroupWant = new RadioGroup(this);
                radioGroupWant.setOrientation(RadioGroup.HORIZONTAL);
                radioGroupWant.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                radioYes = new RadioButton(this);
                radioYes.setText("想找工作");
                radioGroupWant.addView(radioYes);
                radioNo = new RadioButton(this);
                radioNo.setText("想看机会");
                radioGroupWant.addView(radioNo);
                form_work_opinion.getWidgetContainer().addView(radioGroupWant);
            }
            // Shows the mobile number but cannot be edited, because enableForm disables it further
            // down.
            form_mobile = new FormEditText(getContext(), formContainerResume, "手机号码", "请输入");

            // Degree and work-years rows take their choices from pairs of name and value resource
            // arrays; the chosen value is what collectData sends.
            form_degree = new FormTextView(getContext(), formContainerResume, "我的学历", "请选择");
            form_degree.setOnClickDialogItems(getResources().getStringArray(R.array.education_names_conditions), getResources().getStringArray(R.array.education_values_conditions));
            form_current_location = new FormTextView(getContext(), formContainerResume, "现居住地", "请选择");
            // Works like the hometown picker, but its JSON feeds the current_province_id,
            // current_city_id and current_area_id parameters.
            form_current_location.getWidgetContainer().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    City3Storage.get().pickArea(getContext(), new City3Storage.Callback() {
                        @Override
                        public void picked(String displayName, FriendUser.ExpectedLocation expectedLocation) {
                            try {
                                String locationJson = objectMapper.writeValueAsString(expectedLocation);
                                form_current_location.setValue(locationJson);
                                form_current_location.setText(displayName);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
            // Salary field with a fixed suffix label appended. The padding of 8 is multiplied by
            // App.getDip1 to turn it into pixels.
            form_salary = new FormEditText(getContext(), formContainerResume, "期望薪资", "");

            TextView textViewSalaryLabel = new TextView(this);
            textViewSalaryLabel.setText("元以上");
            textViewSalaryLabel.setGravity(Gravity.CENTER_VERTICAL);
            textViewSalaryLabel.setTextColor(Color.parseColor("#999999"));
            textViewSalaryLabel.setTextSize(16);
            textViewSalaryLabel.setPadding(0, 0, (int) (8 * App.getDip1()), 0);
            textViewSalaryLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            form_salary.getWidgetContainer().addView(textViewSalaryLabel);

            form_expect_title = new FormTextView(getContext(), formContainerResume, "求职方向", "请选择");
            addRightArrow(form_expect_title.getWidgetView());
            // Builds the current expected works as chooser selections and passes them as JSON to
            // the title chooser under REQ_POSITION.
            form_expect_title.getWidgetContainer().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the stored user rather than this.user, because the REQ_POSITION
                    // handler saves expected works straight to storage, and the stored copy can be
                    // newer than the last load.
                    User user = UserStorage.get().loadUser();

                    int i;
                    ChooseTitleWebActivity.Selection[] expectedPositions = null;
                    if (user.expected_works != null) {
                        expectedPositions = new ChooseTitleWebActivity.Selection[user.expected_works.length];
                    }

                    i = 0;
                    if (user.expected_works != null) {
                        for (FriendUser.ExpectedWork work : user.expected_works) {
                            ChooseTitleWebActivity.Selection position = new ChooseTitleWebActivity.Selection();
                            position.id = work.title_id;
                            JSONObject jsonObject = findTitleObjectById(work.title_id, getContext());
                            if (jsonObject != null) {
                                try {
                                    position.short_name = jsonObject.getString("short_name");
                                    position.name = jsonObject.getString("name");
                                    position.parent_id = jsonObject.getString("parent_id");

                                    // An entry missing from titles.json, or whose lookup throws
                                    // JSONException, leaves its slot null, because i still
                                    // advances and the array keeps the length of expected_works.
                                    expectedPositions[i] = position;

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            i++;
                        }
                    }

                    String selectedPositions = WorkPositionFragment.arrayToJson(expectedPositions);

                    ChooseTitleWebActivity.actionChooseTitle(UserDetailEditActivity.this, REQ_POSITION, false, true, null, true, 3, selectedPositions);
                }
            });
            form_expect_location = new FormTextView(getContext(), formContainerResume, "目标地点", "请选择");
            addRightArrow(form_expect_location.getWidgetView());
            // Opens the expected-location chooser. Its result only triggers a partial reload in
            // onActivityResult; this screen does not send the locations.
            form_expect_location.getWidgetContainer().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChooseExpectLocationActivity.actionChooseForResult(UserDetailEditActivity.this, 3, REQ_LOCATION);
                }
            });
            form_work_years = new FormTextView(getContext(), formContainerResume, "工作年限", "请选择");
            form_work_years.setOnClickDialogItems(getResources().getStringArray(R.array.work_experience_names_conditions), getResources().getStringArray(R.array.work_experience_values_conditions));

            // Opens AddExperienceActivity. When it returns OK, the screen reloads and may scroll
            // the list into view.
            form_experience = new FormTextView(getContext(), formContainerResume, "工作经历", "添加工作经历");
            addRightArrow(form_experience.getWidgetView());
            form_experience.getWidgetView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddExperienceActivity.actionAddExperienceForResult(UserDetailEditActivity.this, REQ_ADD_EXPERIENCE);
                }
            });

            // Holds the experience entries. It is added after the experience row so the entries
            // appear beneath it, and loadData scrolls to it.
            form_experience_container = new LinearLayout(this);
            form_experience_container.setOrientation(LinearLayout.VERTICAL);
            experienceListController = new ExperienceListController(this, this, form_experience_container);
            formContainerResume.addView(form_experience_container);

            // The mobile row is created editable and then locked, so the number is shown but
            // cannot be changed here.
            enableForm(form_mobile, false);
        } else {
            // Other users' profiles have no résumé section, so its header is hidden.
            findView(R.id.textViewHeader).setVisibility(View.GONE);
        }

        // First load: no scroll, and every field is filled.
        loadData(false, false);
    }

    /**
     * Sticky registration delivers an OnUploadSuccessEvent that was posted while this screen was
     * stopped as soon as it becomes visible again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().registerSticky(this);
    }

    /**
     * Unregistering in onStop pairs with registerSticky in onStart, so events are received only
     * while the screen is started.
     */
    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Created once for the whole process. It keeps the Context from the first call, and later
     * calls return the same mapper whatever context they pass.
     */
    private static FormTextView.NameValueMapper nameValueMapper;

    /**
     * valueToName looks the id up in titles.json and returns that entry's "name", or null when the
     * id is missing or has no name. nameToValue returns its input unchanged.
     */
    public static FormTextView.NameValueMapper getNameValueMapperForTitle(final Context context) {
        if (nameValueMapper == null) {
            nameValueMapper = new FormTextView.NameValueMapper() {
                @Override
                public String valueToName(String value) {
                    JSONObject found = findTitleObjectById(value, context);
                    String name = null;
                    if (found != null) {
                        try {
                            name = found.getString("name");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return name;
                }

                @Override
                public String nameToValue(String name) {
                    return name;
                }
            };
        }

        return nameValueMapper;
    }

    /**
     * Reads and parses the whole titles.json asset on every call. For each top-level key whose
     * value is an array, it scans the objects for one whose "id" string equals value and returns
     * the first match. Example: in {"a":[{"id":"x"}],"b":[{"id":"y"}]}, looking up "y" scans a's
     * array and then returns b's object. It returns null when nothing matches or when reading or
     * parsing fails.
     */
    public static JSONObject findTitleObjectById(String value, Context context) {
        JSONObject found = null;
        try {
            String titlesString = CharStreams.toString(new InputStreamReader(context.getAssets().open("titles.json")));
            JSONObject rootObject = new JSONObject(titlesString);
            Iterator<String> keys = rootObject.keys();

            while (keys.hasNext()) {
                Object key = keys.next();
                if (key instanceof String) {
                    String keyString = (String) key;
                    Object valueObject = rootObject.get(keyString);
                    if (valueObject instanceof JSONArray) {
                        JSONArray valueJSONArray = (JSONArray) valueObject;

                        for (int i = 0; i < valueJSONArray.length(); i++) {
                            Object itemObj = valueJSONArray.get(i);
                            if (itemObj instanceof JSONObject) {
                                JSONObject itemJson = (JSONObject) itemObj;
                                if (itemJson.has("id") && itemJson.getString("id").equals(value)) {
                                    return itemJson;
                                }
                            }
                        }

                    }
                }
            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return found;
    }

    /**
     * Adds a right-pointing arrow at the end of the text, with 4 dp of padding, to show that the
     * row opens another screen.
     */
    private void addRightArrow(TextView widgetView) {
        widgetView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_grey_arrow_right, 0);
        widgetView.setCompoundDrawablePadding((int) (4 * App.getDip1()));
    }

    /**
     * Makes a form row read-only by clearing focus and click handling on both the widget and its
     * container, while the text stays visible.
     */
    public static void enableForm(BaseForm formModel, boolean enabled) {
        formModel.getWidgetView().setFocusable(enabled);
        formModel.getWidgetView().setClickable(enabled);
        formModel.getWidgetContainer().setClickable(enabled);
    }

    /**
     * Parses the stored birthday and shows its zodiac name from User.calcSaggiName. If parsing
     * fails, the row keeps its old text.
     */
    private void updateSaggiUI() {
        try {
            Date date = getSimpleDateFormatForData().parse(form_birthday.getValue());
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(date);

            form_saggi.setText(User.calcSaggiName(cal));

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the owner gets the save button. Its clicks reach onClick as titleBtnRight and run
     * submitForm.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isMyself) {
            getTitleController().setTitleRight("保存", this);
        }
    }

    /**
     * Fetches the user from /user/get behind the loading dialog. scroll brings the experience list
     * into view afterwards. doNotLoadAll keeps whatever the user has typed and refreshes only the
     * title and the résumé lists.
     */
    private void loadData(final boolean scroll, final boolean doNotLoadAll) {
        showDialogSafely(0);
        Map<String, String> param = new HashMap<>();
        param.put("user_id", userId);
        getSpiceManager().execute(new SimpleRequest("/user/get", param, UserResponse.class), new BaseListener<UserResponse>(this) {
            @Override
            protected void onSuccess(UserResponse response) {
                if (response.user != null) {
                    UserDetailEditActivity.this.user = response.user;

                    UserStorage userStorage = UserStorage.get();
                    String myUserId = userStorage.getUserId();
                    // Only the signed-in user's own record is written to storage, so viewing
                    // another profile never overwrites the cached user.
                    if (myUserId != null && myUserId.equals(user._id)) {
                        userStorage.saveUser(user);
                    }

                    populateResume(user, doNotLoadAll);

                    // Runs after populateResume so that the experience entries exist before the
                    // scroll view is asked to show the container.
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
                // When the request itself fails, the base handling runs first and then the screen
                // closes, because there is nothing to show.
                finish();
            }

            @Override
            public void onFinish(UserResponse response, SpiceException exception) {
                // Dismisses dialog 0, which was opened at the start of this method.
                dismissDialogQuietly(0);
            }
        });
    }

    /**
     * Fills the widgets from a user. With doNotLoadAll, the profile fields, avatar and album are
     * left alone, and only the title text and the owner's expected-work, expected-location and
     * experience lists are refreshed.
     */
    private void populateResume(final User user, boolean doNotLoadAll) {
        if (user != null) {

            if (!doNotLoadAll) {
                // Cleared so that a save tapped while the fields are being refilled is ignored.
                isLoaded = false;
                form_username.setText(getNonEmptyString(user.fullname));
                form_sig.setText(getNonEmptyString(user.sig));
                // A gender of "1" leaves the toggle unselected; any other value, null included,
                // selects it. The label set at the end of this block reads from the same state.
                imageViewGender.setSelected(!"1".equals(user.gender));
                form_birthday.setValue(user.birthday);

                // Title display falls back in three steps: first the override table or the
                // resource arrays in getParentTitle, then the parent's short_name from
                // titles.json, and last the raw id set as the value so the title mapper names it.
                // Example: an id found only in titles.json with parent_id P shows P's short_name.
                String parentValue = getNonEmptyString(getParentTitle(user.title));
                if (!TextUtils.isEmpty(parentValue)) {
                    form_title.setText(parentValue);
                } else {
                    String parentName = null;
                    JSONObject found = findTitleObjectById(user.title, getContext());
                    if (found != null) {
                        try {
                            String parentId = found.getString("parent_id");
                            if (parentId != null) {
                                JSONObject parent = findTitleObjectById(parentId, getContext());
                                parentName = parent != null ? parent.getString("short_name") : null;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (parentName != null) {
                        form_title.setText(parentName);
                    } else {
                        form_title.setValue(user.title);
                    }
                }

                // Gives a first zodiac value from the user model; updateSaggiUI then recomputes
                // the text from the birthday that was just set.
                form_saggi.setValue(user.calcSaggiName());
                form_hobby.setText(getNonEmptyString(user.hobby));
                form_location.setText(getNonEmptyString(user.location));
                updateSaggiUI();

                // The résumé rows exist only for the owner, so they are filled only in this
                // branch.
                if (isMyself) {
                    form_mobile.setText(getNonEmptyString(user.mobile));

                    // There is no radio group in position-description mode. A work_opinion of "2"
                    // checks the second button, and anything else checks the first.
                    if (!isFromPositionDesc) {
                        radioGroupWant.check("2".equals(user.work_opinion) ? radioNo.getId() : radioYes.getId());
                    }

                    form_work_years.setValue(user.experience);
                    form_salary.setText(user.salary);
                    form_current_location.setText(getNonEmptyString(user.current_location));

                    form_degree.setValue(user.degree);
                }

                updateAvatar();

                ArrayList<Pair<String, String>> fileKeyTypeList = new ArrayList<>();
                // 相册
                fileKeyTypeList.clear();

                // Other users' albums show one image with no add or delete, and the album is
                // hidden entirely when it has no files.
                if (!isMyself) {
                    imageFlowController.maxImgs = 1;
                    imageFlowController.delImg = false;
                    imageFlowController.addImg = false;

                    if (user.files == null || user.files.length == 0) {
                        frameLayoutAlbum.setVisibility(View.GONE);
                    }
                }

                if (user.files != null) {
                    for (Map<String, String> file : user.files) {
                        // File entries are skipped unless they have both file_type and file_url.
                        // Each pair holds the URL first and the type second.
                        if (file.containsKey("file_type") && file.containsKey("file_url")) {
                            Pair<String, String> pair = new Pair<>(file.get("file_url"), file.get("file_type"));
                            fileKeyTypeList.add(pair);
                        }
                    }
                }

                imageFlowController.putListAndPopulate(fileKeyTypeList);

                textViewGender.setText(imageViewGender.isSelected() ? " 男 " : " 女 ");
            }

            if (!isMyself) {
                getTitleController().setTitleText(user.fullname);
            }

            // This runs even when doNotLoadAll is set, which is why a partial reload after a
            // chooser returns still refreshes these summaries.
            if (isMyself) {
                experienceListController.populateValues();

                String expectLocationName;
                // The summary shows the first entry, followed by a count when there are more.
                // Example: three locations give the first one's text plus "等3个"; none gives "无".
                if (user.expected_locations == null || user.expected_locations.length == 0) {
                    expectLocationName = "无";
                } else {
                    expectLocationName = user.expected_locations[0].toString();
                    if (user.expected_locations.length > 1) {
                        expectLocationName = expectLocationName + "等" + user.expected_locations.length + "个";
                    }
                }
                form_expect_location.setText(getNonEmptyString(expectLocationName));

                String expectTitleName;
                if (user.expected_works == null || user.expected_works.length == 0) {
                    expectTitleName = "无";
                } else {
                    expectTitleName = user.expected_works[0].toString();
                    if (user.expected_works.length > 1) {
                        expectTitleName = expectTitleName + "等" + user.expected_works.length + "个";
                    }
                }
                form_expect_title.setText(expectTitleName);
            }

            // Set only at the end, so submitForm stays blocked until every widget holds loaded
            // data.
            isLoaded = true;
        }
    }

    /**
     * Shows the photo of the loaded user, so it is only called once user is set.
     */
    private void updateAvatar() {

        ImageView imageViewAvatar = findView(R.id.imageViewAvatar);
        ImageLoader.getInstance().displayImage(CloudManager.makePreviewUrl(user.photo, imageViewAvatar), imageViewAvatar, App.getDisplayImageOptionForUser(0));
    }

    /**
     * Looks up the override table first. Then, for each position value of at least four
     * characters, it looks for an array resource named position_values_for_ followed by that
     * value, and if titleValue is listed there it returns position_names at the same index.
     * Example: if position_values[2] is V and position_values_for_V contains the title, the result
     * is position_names[2]. It returns null when nothing matches.
     */
    private String getParentTitle(String titleValue) {
        String titleParentName = formTitleNameOverride.get(titleValue);

        if (titleParentName == null) {
            String[] values = getResources().getStringArray(R.array.position_values);
            for (int i = 0; i < values.length; i++) {
                String positionValue = values[i];

                if (positionValue != null && positionValue.length() >= 4) {
                    int subMenuValuesId = getResources().getIdentifier("position_values_for_" + positionValue, "array", getPackageName());
                    if (subMenuValuesId != 0) {
                        String[] subValues = getResources().getStringArray(subMenuValuesId);
                        for (String subValue : subValues) {
                            if (subValue.equals(titleValue)) {
                                return getResources().getStringArray(R.array.position_names)[i];
                            }
                        }
                    }
                }
            }

        }
        return titleParentName;
    }

    /**
     * Checks the collected map and then posts it. In position-description mode, only degree,
     * salary and at least one expected work and location are checked, and the labelled block is
     * then left, so the radio-group checks, whose views do not exist in that mode, never run.
     */
    private void submitForm() {
        if (isLoaded) {
            Map<String, String> params = collectData();

            // The label marks a plain block, not a loop: break checks jumps past the remaining
            // checks straight to the update request.
            checks:
            {
                if (isFromPositionDesc) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        String value = entry.getValue();
                        if (formKeyRequireList.contains(entry.getKey())) {
                            // Blocks the save only when the required key is empty (or the text
                            // "null") and a message exists for it in keyToastOverrideMap.
                            if ((TextUtils.isEmpty(value) || "null".equals(value)) && ResumeWizardAddActivity.keyToastOverrideMap.containsKey(entry.getKey())) {
                                toast(ResumeWizardAddActivity.keyToastOverrideMap.get(entry.getKey()));
                                return;
                            }
                        }
                    }

                    // Expected works and locations are saved separately by their own choosers, so
                    // they are checked on the stored user rather than on the form.
                    User localUser = UserStorage.get().loadUser();
                    if (localUser.expected_works == null || localUser.expected_works.length == 0) {
                        toast("至少选择1个求职方向");
                        return;
                    }
                    if (localUser.expected_locations == null || localUser.expected_locations.length == 0) {
                        toast("至少选择1个目标地点");
                        return;
                    }

                    break checks;
                }

                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String value = entry.getValue();

                    // An empty key outside the whitelist blocks the save only if it has a message;
                    // empty keys without one go through.
                    if (TextUtils.isEmpty(value) && !formKeyWhiteList.contains(entry.getKey())) {
                        if (ResumeWizardAddActivity.keyToastOverrideMap.containsKey(entry.getKey())) {
                            toast(ResumeWizardAddActivity.keyToastOverrideMap.get(entry.getKey()));
                            return;
                        }
                    }
                    if (radioGroupWant.getCheckedRadioButtonId() == radioYes.getId()) {
                        if (formKeyWorkList.contains(entry.getKey())) {
                            // "null" is checked as well because collectData fills each value with
                            // String.valueOf, which turns a missing widget value into the text
                            // "null".
                            if (TextUtils.isEmpty(value) || "null".equals(value)) {
                                toast(ResumeWizardAddActivity.keyToastOverrideMap.get(entry.getKey()));
                                return;
                            }
                        }
                    }
                }

                // 检查职位、地址
                User localUser = UserStorage.get().loadUser();
                if (radioGroupWant.getCheckedRadioButtonId() == radioYes.getId()) {
                    if (localUser.expected_works == null || localUser.expected_works.length == 0) {
                        toast("至少选择1个求职方向");
                        return;
                    }
                    if (localUser.expected_locations == null || localUser.expected_locations.length == 0) {
                        toast("至少选择1个目标地点");
                        return;
                    }

                    // When no work experience is stored and the work-years value is "3", "4", "5"
                    // or "6", at least one experience entry is required.
                    if ((localUser.work_experiences == null || localUser.work_experiences.length == 0) &&
                            ("3".equals(form_work_years.getValue()) || "4".equals(form_work_years.getValue()) || "5".equals(form_work_years.getValue()) || "6".equals(form_work_years.getValue()))) {
                        toast("请输入工作经历");
                        return;
                    }
                }
            }

            // On success the returned user is cached, RESULT_OK is set, the update time is
            // recorded and the screen closes.
            getSpiceManager().execute(new SimpleRequest("/user/update", params, UserResponse.class), new BaseListener<UserResponse>(this) {
                @Override
                protected void onSuccess(UserResponse response) {
                    if (response != null && response.user != null) {
                        UserStorage.get().saveUser(response.user);
                    }
                    UserDetailEditActivity.this.setResult(RESULT_OK);
                    UserStorage.setLastUpdateTime(System.currentTimeMillis());
                    UserDetailEditActivity.this.finish();
                }
            });
        }
    }

    /**
     * Gathers the request parameters as strings. Because of String.valueOf, a null widget value
     * arrives as "null". The location ids come from the JSON kept in the location rows, and they
     * are left out when that JSON cannot be read, including when no location was picked.
     */
    private Map<String, String> collectData() {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("fullname", String.valueOf(form_username.getText()));
        params.put("sig", String.valueOf(form_sig.getText()));
        params.put("gender", imageViewGender.isSelected() ? "0" : "1");
        params.put("birthday", String.valueOf(form_birthday.getValue()));
        // When the title row has no value, for example after populateResume showed only a parent
        // name as text, the loaded user's title is sent instead.
        if (form_title.getValue() != null) {
            params.put("title", String.valueOf(form_title.getValue()));
        } else if (user != null) {
            params.put("title", user.title);
        }
        params.put("location", String.valueOf(form_location.getText() == "请选择" ? "" : form_location.getText()));
        try {
            // Jackson throws when the value is null or is not a valid location JSON. Both cases
            // are caught, so the three ids are simply missing from the map.
            FriendUser.ExpectedLocation expectedLocation = objectMapper.readValue(form_location.getValue(), FriendUser.ExpectedLocation.class);
            params.put("province_id", expectedLocation.province_id);
            params.put("city_id", expectedLocation.city_id);
            params.put("area_id", expectedLocation.area_id);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        params.put("current_location", String.valueOf(form_current_location.getText() == "请选择" ? "" : form_current_location.getText()));
        try {
            FriendUser.ExpectedLocation expectedLocation = objectMapper.readValue(form_current_location.getValue(), FriendUser.ExpectedLocation.class);
            params.put("current_province_id", expectedLocation.province_id);
            params.put("current_city_id", expectedLocation.city_id);
            params.put("current_area_id", expectedLocation.area_id);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        params.put("hobby", String.valueOf(form_hobby.getText()));
        params.put("mobile", String.valueOf(form_mobile.getText()));
        params.put("birthday", String.valueOf(form_birthday.getValue()));
        params.put("salary", String.valueOf(form_salary.getText()));
        params.put("degree", String.valueOf(form_degree.getValue()));

        // work_opinion is sent only when the radio group exists: "1" when the first button is
        // checked and "2" otherwise.
        if (!isFromPositionDesc) {
            if (radioGroupWant.getCheckedRadioButtonId() == radioYes.getId()) {
                params.put("work_opinion", "1");
            } else {
                params.put("work_opinion", "2");
            }
        }

        params.put("experience", String.valueOf(form_work_years.getValue()));

        // The album is sent as one JSON string built by the image controller.
        String filesJson = imageFlowController.generateFilesJson();
        params.put("files", filesJson);

        return params;
    }

    /**
     * Created once and then reused; isMyself is fixed before the first call. The owner sees year,
     * month and day, while others see only month and day. The time zone is fixed at GMT+8.
     */
    private SimpleDateFormat getSimpleDateFormat() {
        if (sdf == null) {
            sdf = new SimpleDateFormat(isMyself ? "yyyy年MM月dd日" : "MM月dd日");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        }
        return sdf;
    }

    /**
     * Format used for the stored birthday value, both for what is sent to the server and for what
     * is read back.
     */
    private SimpleDateFormat getSimpleDateFormatForData() {
        return TimeUtils.getSDFyyyyMMdd();
    }

    /**
     * The album upload button is handled first. The other ids fall through to the switch, and the
     * message, follow and report actions open LoginActivity with this screen's intent when the
     * login is not valid.
     */
    @Override
    public void onClick(View v) {
        if (onClickForViewContainer(v)) {
            return;
        }

        switch (v.getId()) {
            case R.id.titleBtnRight:
                submitForm();
                break;
            case R.id.imageViewAvatar:
                performUploadAvatar();
                break;
            case R.id.textViewSendMessage:
                if (UserStorage.get().isLoginValid()) {
                    MessageConversationActivity.actionShowConversation(getContext(), user._id, user.fullname);
                } else {
                    LoginActivity.actionLogin(this, getIntent());
                }
                break;
            case R.id.textViewAddFollow:
                if (UserStorage.get().isLoginValid()) {
                    // Sends a follow from the signed-in id to the shown user, using the loaded
                    // user's id.
                    getSpiceManager().execute(new FollowRequest(UserStorage.get().getUserId(), user._id, false), new BaseListener<SimpleResponse>(this) {
                        @Override
                        protected void onSuccess(SimpleResponse simpleResponse) {
                            toast("关注成功");
                        }

                        @Override
                        public void onFail(String errorMessage) {
                            toast(errorMessage);
                        }
                    });
                } else {
                    LoginActivity.actionLogin(this, getIntent());
                }
                break;
            case R.id.textViewReport:
                if (UserStorage.get().isLoginValid()) {
                    // Dialog 3 is the report confirmation built in onCreateDialog.
                    showDialogSafely(3);
                } else {
                    LoginActivity.actionLogin(this, getIntent());
                }
                break;
        }
    }

    /**
     * Dialog ids must match the showDialogSafely calls. For id 0, the progress dialog closes the
     * whole screen when cancelled, unless the screen is already destroyed. For id 3, confirming
     * the report shows only a toast.
     */
    @Nullable
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dlg;

        switch (id) {
            case 0:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setMessage("正在加载...");
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!isActivityDestroyed()) {
                            finish();
                        }
                    }
                });
                break;
            case 3:
                dlg = new AlertDialog.Builder(this)
                        .setMessage("确定要举报么?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                toast("提交成功");
                            }
                        })
                        .setNegativeButton("取消", null).create();
                break;
            default:
                dlg = super.onCreateDialog(id, args);
                break;
        }

        return dlg;
    }

    /**
     * Only the owner can change the avatar, and the picked image comes back under REQ_PICK_AVATAR.
     */
    private void performUploadAvatar() {
        if (isMyself) {
            MediaPickActivity.actionPickAvatarForResult(this, REQ_PICK_AVATAR);
        }
    }

    /**
     * Returns true when the click was the owner's album upload button, so onClick stops before its
     * switch.
     */
    private boolean onClickForViewContainer(View v) {
        boolean result;
        if (isMyself && v.getId() == R.id.imageButtonUpload) {
            performUpload();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Picks an image under REQ_PICK, so the result goes to the image controller rather than to the
     * avatar update.
     */
    private void performUpload() {

        MediaPickActivity.actionPickAvatarForResult(this, REQ_PICK, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_PICK: {
                // The controller receives every REQ_PICK result, whatever its result code.
                imageFlowController.onActivityResult(resultCode, data);
            }
            break;
            case REQ_PICK_AVATAR:
                if (resultCode == RESULT_OK && data != null) {
                    // The picker returns the uploaded file's key and its media type name, and both
                    // are needed to build the photo URI.
                    String fileKey = data.getStringExtra("key");
                    String fileType = data.getStringExtra("media_type");

                    updateUserPhoto(fileKey, fileType);
                }
                break;
            case REQ_POSITION:
                if (resultCode == RESULT_OK && data != null) {
                    // Turns the chosen titles into expected works with an id and a name, rejecting
                    // an empty choice. It then posts /user/update_expected_works, stores the
                    // returned user and does a partial reload.
                    ChooseTitleWebActivity.Selection[] selections = ChooseTitleWebActivity.parseResultJson(data.getStringExtra("result"));
                    if (selections == null || selections.length == 0) {
                        toast("至少选择1个求职方向");
                        return;
                    }
                    HashMap<String, String> param = new HashMap<>();
                    param.put("user_id", UserStorage.get().getUserId());

                    FriendUser.ExpectedWork[] expectedWorks = null;

                    if (selections != null) {
                        expectedWorks = new FriendUser.ExpectedWork[selections.length];
                    }

                    int i = 0;
                    for (ChooseTitleWebActivity.Selection position : selections) {
                        FriendUser.ExpectedWork expectedWork = new FriendUser.ExpectedWork();
                        expectedWork.title_id = position.id;
                        expectedWork.title = position.name;
                        expectedWorks[i] = expectedWork;
                        i++;
                    }

                    // removeMetadata is applied to the JSON before it is sent as the
                    // expected_works parameter.
                    String expectedWorksJson = BaseModule.removeMetadata(WorkPositionFragment.arrayToJson(expectedWorks));
                    param.put("expected_works", expectedWorksJson);

                    getSpiceManager().execute(new SimpleRequest("/user/update_expected_works", param, UserResponse.class), new BaseListener<UserResponse>() {
                        @Override
                        protected void onSuccess(UserResponse userResponse) {
                            if (userResponse.user != null) {
                                UserStorage.get().saveUser(userResponse.user);

                                UserStorage.setLastUpdateTime(System.currentTimeMillis());
                                // A partial reload keeps the edits in progress and refreshes the
                                // expected-work summary from the new data.
                                loadData(false, true);
                            } else {
                                toast("数据错误");
                            }
                        }
                    });
                }
                break;
            case REQ_LOCATION:
            case REQ_ADD_EXPERIENCE:
                // These choosers have already saved their data, so an OK result needs only a
                // partial reload. An optional "scroll" extra brings the experience list into view.
                if (resultCode == RESULT_OK) {
                    boolean scroll = false;
                    if (data != null) {
                        scroll = data.getBooleanExtra("scroll", scroll);
                    }
                    loadData(scroll, true);
                }
                break;
            case REQ_CHOOSE_TITLE:
                if (resultCode == RESULT_OK && data != null) {
                    ChooseTitleWebActivity.Selection[] chosen = ChooseTitleWebActivity.parseResultJson(data.getStringExtra("result"));
                    if (chosen != null && chosen.length > 0) {
                        // Only the first selection is used. The text becomes its parent's short
                        // name, or the selection's own name when the parent is not found or the
                        // lookup throws JSONException, and the value becomes the selection id.
                        ChooseTitleWebActivity.Selection selection = chosen[0];
                        String parentName = null;
                        try {
                            JSONObject parent = findTitleObjectById(selection.parent_id, getContext());
                            parentName = parent != null ? parent.getString("short_name") : selection.name;
                        } catch (JSONException e) {
                            parentName = selection.name;
                            e.printStackTrace();
                        }
                        form_title.setText(parentName);
                        form_title.setValue(selection.id, false);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removes the sticky event before handling it, so the next onStart does not deliver it a
     * second time.
     */
    public void onEvent(OnUploadSuccessEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        String key = event.getKey();
        String type = event.getMediaType();
        updateUserPhoto(key, type);
    }

    /**
     * Builds the remote photo URI from the key and the media type and posts it to
     * /user/update_photo. MediaType.valueOf requires type to be an exact constant name of that
     * enum. On success it stores the returned user and, once a profile has loaded, redraws the
     * avatar with the new URI.
     */
    private void updateUserPhoto(String key, String type) {
        HashMap<String, String> params = new HashMap<>();

        final String newPhoto = CloudManager.generateRemoteUri(key, MediaType.valueOf(type));
        params.put("photo", newPhoto);
        params.put("user_id", UserStorage.get().getUserId());

        getSpiceManager().execute(new SimpleRequest("/user/update_photo", params, UserResponse.class), new BaseListener<UserResponse>(null) {
            @Override
            protected void onSuccess(UserResponse response) {
                toast("头像上传成功");
                UserStorage.get().saveUser(response.user);
                if (user != null) {
                    user.photo = newPhoto;
                    updateAvatar();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Event object carrying a single timestamp in its time field.
     */
    public static class UserProfileUpdatedEvent {
        public final long time;

        public UserProfileUpdatedEvent(long time) {
            this.time = time;
        }
    }

}
