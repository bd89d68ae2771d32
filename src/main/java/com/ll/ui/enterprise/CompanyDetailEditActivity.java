/*
 * Shows and saves a company profile form. onCreate builds the fields into a container, then
 * loadData fetches the company from "/company/get" and populateCompany fills the fields and the
 * image list. The location comes from an area picker and is stored as JSON in the location field's
 * value. The intro is edited on another screen and comes back through onActivityResult. The title
 * bar's save button runs submitForm: it builds parameters with collectData, stops with a toast for
 * the first empty required key, and then posts a register or an update depending on whether a
 * company id is known. The "first" flag chooses between an editable and a read-only name field,
 * and every method that touches the name must branch on it the same way.
 */
package com.ll.ui.enterprise;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.common.io.CharStreams;
import com.ll.App;
import com.ll.R;
import com.ll.model.Company;
import com.ll.model.FriendUser;
import com.ll.storage.City3Storage;
import com.ll.ui.controllers.ImageFlowController;
import com.ll.ui.frameworks.BaseActivity;
import com.ll.ui.tab.TabActivity;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.CompanyResponse;
import com.soldavio.storage.UserStorage;
import com.soldavio.ui.QueryActivity;
import com.soldavio.widget.BaseForm;
import com.soldavio.widget.FormEditText;
import com.soldavio.widget.FormTextView;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyDetailEditActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes that onActivityResult dispatches on. REQ_PICK is handed to ImageFlowController
     * through its callback, so image picker results come back here and are forwarded to it.
     */
    private static final int REQ_PICK = 0x01;
    private static final int REQ_LOCATION = 0x04;
    private static final int REQ_COMPANY_INTRO = 0x05;
    /**
     * Extra key that onActivityResult reads from the intro screen's result.
     */
    private static final String EXTRA_COMPANY_INTRO = "company_intro";

    /**
     * Maps a parameter key to the toast shown when that key is empty on submit. submitForm only
     * checks keys present here, so a key without an entry is sent even when empty. It is static
     * and shared by every instance, and the static block below fills it.
     */
    public static Map<String, String> keyToastOverrideMap = new HashMap<>();

    @InjectView(R.id.scrollView)
    ScrollView scrollView;
    private ViewGroup formContainer;
    private FormEditText form_name_editable;
    private FormTextView form_name;
    private FormEditText form_brand;
    private FormTextView form_location;
    private FormEditText form_address;
    private FormTextView form_detail;
    private FormEditText form_contact;
    private FormEditText form_telphone;
    /**
     * submitForm does nothing while this is false. populateCompany clears it while it fills the
     * fields and sets it again afterwards.
     */
    private boolean isLoaded = false;

    private String companyId = null;
    /**
     * When true, the company name is editable; when false, it is shown read-only. It is read from
     * the launching intent.
     */
    private boolean first = false;
    private FrameLayout frameLayoutAlbum;
    private Company company;

    /**
     * Keys that may be empty on submit even though keyToastOverrideMap has a message for them.
     */
    private List<String> formKeyWhiteList = Arrays.asList("company_shortname");
    private List<String> formKeyWorkList = Arrays.asList("name", "location", "address", "detail", "contact");

    private ObjectMapper objectMapper;

    private ImageFlowController imageFlowController;

    static {
        keyToastOverrideMap.put("company_name", "请输入公司名称");
        keyToastOverrideMap.put("files", "请选择公司图片或Logo");
        keyToastOverrideMap.put("company_shortname", "输入品牌名称");
        keyToastOverrideMap.put("company_location", "请选择所在地区");
        keyToastOverrideMap.put("company_address", "请输入详细地址");
        keyToastOverrideMap.put("company_intro", "请输入公司介绍");
        keyToastOverrideMap.put("company_contact", "请输入联系人");
        keyToastOverrideMap.put("company_telphone", "请输入联系电话");
    }

    /**
     * The intent carries no "first" extra, so parseIntent leaves first false and the name is shown
     * read-only.
     */
    public static void actionEdit(Context context, String userId) {
        Intent i = new Intent(context, CompanyDetailEditActivity.class);
        i.putExtra("userId", userId);
        context.startActivity(i);
    }

    /**
     * Passing first as true makes the company name editable.
     */
    public static void actionEdit(Context context, String userId, boolean first) {
        Intent i = new Intent(context, CompanyDetailEditActivity.class);
        i.putExtra("userId", userId);
        i.putExtra("first", first);
        context.startActivity(i);
    }

    /**
     * Must run before the rest of onCreate, which reads companyId and first to decide the fallback
     * company and which name field to build.
     */
    public void parseIntent() {
        companyId = getIntent().getStringExtra("companyId");
        first = getIntent().getBooleanExtra("first", false);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parseIntent();
        objectMapper = new ObjectMapper();
        // No caller puts a "companyId" (they put a user id under "userId"), so the stored
        // company's id is used, except in the first (sign-up) mode, where companyId stays empty
        // and submitForm later takes the register path.
        if (TextUtils.isEmpty(companyId) && !first) {
            company = UserStorage.get().getCompany();
            if (company != null) {
                companyId = company._id;
            }
        }

        setContentView(R.layout.company_detail_activity);
        // Fills scrollView through the view injector; the layout must already be set.
        ButterKnife.inject(this);

        formContainer = findView(R.id.formContainer);
        frameLayoutAlbum = findView(R.id.frameLayOutAlbum);

        // Only one of the two name fields is created and the other stays null, so populateCompany
        // and collectData branch on first in the same way.
        if (first) {
            form_name_editable = new FormEditText(getContext(), formContainer, "公司名称", "请填写全称，注册后无法修改");
        } else {
            form_name = new FormTextView(getContext(), formContainer, "公司名称", "请填写全称，注册后无法修改");
        }
        form_brand = new FormEditText(getContext(), formContainer, "品牌名称", "选填");
        form_location = new FormTextView(getContext(), formContainer, "所在地区", "请选择");
        // The picked area is kept twice: as JSON in the field value, which collectData parses back
        // for the ids, and as the readable area name in the field text.
        form_location.getWidgetContainer().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                City3Storage.get().pickArea(getContext(), new City3Storage.Callback() {
                    @Override
                    public void picked(String areaName, FriendUser.ExpectedLocation expectedLocation) {
                        try {
                            String sLocations = objectMapper.writeValueAsString(expectedLocation);
                            form_location.setValue(sLocations);
                            form_location.setText(areaName);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        });

        form_address = new FormEditText(getContext(), formContainer, "详细地址", "请输入公司地址");
        form_detail = new FormTextView(getContext(), formContainer, "公司介绍", "请输入公司介绍");
        // Opens the intro editor with the current text. The edited text returns under
        // REQ_COMPANY_INTRO.
        form_detail.getWidgetView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                String intro = form_detail.getText();
                QueryActivity.actionCompanyIntro(CompanyDetailEditActivity.this, intro, REQ_COMPANY_INTRO);
            }
        });

        form_contact = new FormEditText(getContext(), formContainer, "联系人", "请输入联系人");
        form_telphone = new FormEditText(getContext(), formContainer, "联系电话", "请输入联系电话");
        // Prefills the phone with the sign-up mobile. A successful load later overwrites it with
        // the company's stored phone.
        HashMap<String, String> paramMobile = UserStorage.get().getBusinessSignUpParams();
        if (paramMobile != null) {
            String mobile = paramMobile.get("mobile");
            if (!TextUtils.isEmpty(mobile)) {
                form_telphone.setText(mobile);
            }
        }

        // Manages the company images. getRequest supplies the request code its picker is started
        // with.
        imageFlowController = new ImageFlowController(this, new ImageFlowController.Callback() {

            @Override
            public int getRequest() {
                return REQ_PICK;
            }
        });

        // The first load fills every field.
        loadData(false, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A sticky registration also delivers the latest sticky event at once. Unregistering in
        // onStop keeps each registration paired with one unregister.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reads assets/titles.json on every call and scans each top-level array for an object whose
     * "id" string equals id, returning the first match. For example, {"a":[{"id":"3","name":"x"}]}
     * with id "3" returns {"id":"3","name":"x"}. Top-level values that are not arrays, and items
     * that are not objects, are skipped. It returns null when nothing matches or the file cannot
     * be read or parsed. id must not be null.
     */
    public static JSONObject findTitleObjectById(String id, Context context) {

        JSONObject found = null;

        try {
            String titlesString = CharStreams.toString(new InputStreamReader(context.getAssets().open("titles.json")));
            JSONObject rootObject = new JSONObject(titlesString);
            for (Iterator<?> iter = rootObject.keys(); iter.hasNext(); ) {
                Object key = iter.next();
                if (key instanceof String) {
                    String keyString = (String) key;
                    Object valueObject = rootObject.get(keyString);

                    if (valueObject instanceof JSONArray) {
                        JSONArray valueJSONArray = (JSONArray) valueObject;

                        for (int i = 0; i < valueJSONArray.length(); i++) {
                            Object itemObj = valueJSONArray.get(i);
                            if (itemObj instanceof JSONObject) {
                                JSONObject itemJson = (JSONObject) itemObj;
                                if (itemJson.has("id") && id.equals(itemJson.getString("id"))) {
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
     * Builds one shared mapper on the first call and returns it afterwards, so the Context from
     * that first call is used by every later lookup. valueToName resolves a title id to its
     * "name", or to null if it is missing. nameToValue returns its input unchanged.
     */
    public static FormTextView.NameValueMapper getNameValueMapperForTitle(final Context context) {

        if (nameValueMapper == null) {
            nameValueMapper = new FormTextView.NameValueMapper() {

                @Override
                public String valueToName(String value) {
                    String stringToReturn;

                    JSONObject found = findTitleObjectById(value, context);
                    if (found != null) {
                        try {
                            stringToReturn = found.getString("name");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stringToReturn = null;
                        }
                    } else {
                        stringToReturn = null;
                    }

                    return stringToReturn;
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
     * Puts the arrow drawable at the end of the text, with padding of four times App.getDip1().
     */
    private void addRightArrow(TextView widgetView) {
        widgetView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_grey_arrow_right, 0);
        widgetView.setCompoundDrawablePadding((int) (App.getDip1() * 4));
    }

    /**
     * Setting enable to false also makes the container unclickable, so a click listener attached
     * there, like the location picker's, stops firing.
     */
    public static void enableForm(BaseForm form, boolean enable) {
        form.getWidgetView().setFocusable(enable);
        form.getWidgetView().setClickable(enable);

        form.getWidgetContainer().setClickable(enable);
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The listener is this activity, whose onClick sends R.id.titleBtnRight to submitForm.
        getTitleController().setTitleRight("保存", this);
    }

    /**
     * Shows dialog 0, the progress dialog from onCreateDialog, and fetches the company by
     * companyId. When doNotLoadAll is true, the response only updates the cache and leaves the
     * fields untouched.
     */
    private void loadData(final boolean scroll, final boolean doNotLoadAll) {
        showDialogSafely(0);

        Map<String, String> param = new HashMap<>();
        param.put("company_id", companyId);
        getSpiceManager().execute(
                new SimpleRequest("/company/get", param, CompanyResponse.class),
                new BaseListener<CompanyResponse>(this) {
                    @Override protected void onSuccess(CompanyResponse response) {
                        // A missing company shows a toast and leaves the form empty.
                        if (response.company != null) {
                            company = response.company;
                            // 更新公司信息
                            UserStorage userStorage = UserStorage.get();
                            Company myCompany = userStorage.getCompany();
                            String myCompanyId = myCompany != null ? myCompany._id : null;
                            // Caches the result only when it is the user's own company, so loading
                            // another company never replaces the stored one.
                            if (myCompanyId != null && myCompanyId.equals(company._id)) {
                                userStorage.saveCompany(company);
                            }
                            populateCompany(company, doNotLoadAll);
                        } else {
                            toast("用户信息不存在");
                        }
                        dismissDialogQuietly(0);
                    }

                    // A server-reported failure only closes the dialog and keeps the screen open.
                    // A request failure also finishes the activity.
                    @Override public void onFail(String errorMessage) {
                        dismissDialogQuietly(0);
                    }

                    @Override public void onRequestFailure(SpiceException e) {
                        super.onRequestFailure(e);
                        dismissDialogQuietly(0);
                        finish();
                    }
                });

        isLoaded = true;
    }

    /**
     * Does nothing for a null company. With doNotLoadAll it only sets isLoaded again. Otherwise it
     * blocks submission while it copies every field and the images.
     */
    private void populateCompany(Company company, boolean doNotLoadAll) {
        if (company != null) {
            if (!doNotLoadAll) {
                isLoaded = false;
                if (first) {
                    form_name_editable.setText(getNonEmptyString(company.company_name));
                } else {
                    form_name.setText(getNonEmptyString(company.company_name));
                }
                form_brand.setText(getNonEmptyString(company.company_shortname));
                form_contact.setText(getNonEmptyString(company.company_contact));
                form_location.setText(getNonEmptyString(company.company_location));
                form_address.setText(getNonEmptyString(company.company_address));
                form_telphone.setText(getNonEmptyString(company.company_telphone));
                // The intro is set as received, without getNonEmptyString.
                form_detail.setText(company.company_intro);

                ArrayList<Pair<String, String>> fileKeyTypeList = new ArrayList<Pair<String, String>>();
                fileKeyTypeList.clear();
                // Each file becomes a (url, type) pair. Entries missing either key are skipped.
                // company.files must not be null here.
                for (Map<String, String> file : company.files) {
                    if (file.containsKey("file_type") && file.containsKey("file_url")) {
                        Pair<String, String> pair = new Pair<String, String>(file.get("file_url"), file.get("file_type"));
                        fileKeyTypeList.add(pair);
                    }
                }

                imageFlowController.putListAndPopulate(fileKeyTypeList);
            }
            isLoaded = true;
        }
    }

    private static FormTextView.NameValueMapper nameValueMapper;

    /**
     * An empty value whose key has a toast and is not whitelisted stops the submit with that key's
     * message. HashMap iteration order is unspecified, so when several values are empty, which
     * message appears first is not fixed. Keys with no toast entry, such as province_id, pass even
     * when empty.
     */
    private void submitForm() {
        if (isLoaded) {
            Map<String, String> params = collectData();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String value = entry.getValue();
                if (TextUtils.isEmpty(value) && !formKeyWhiteList.contains(entry.getKey())) {
                    if (keyToastOverrideMap.containsKey(entry.getKey())) {
                        toast(keyToastOverrideMap.get(entry.getKey()));
                        return;
                    }
                }
            }
            String url;
            // Without a company id, the sign-up mobile and password are added and the request goes
            // to register. If either is missing, it returns silently with no request and no toast.
            if (TextUtils.isEmpty(companyId)) {
                // 新建流程

                url = "/company/register";
                HashMap<String, String> paramMobile = UserStorage.get().getBusinessSignUpParams();
                if (paramMobile == null) {
                    return;
                }
                String mobile = paramMobile.get("mobile");
                String password = paramMobile.get("password");
                if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(password)) {
                    return;
                }
                params.put("mobile", mobile);
                params.put("password", password);
            } else {
                // 更新流程
                params.put("company_id", companyId);
                url = "/company/update";
            }

            getSpiceManager().execute(new SimpleRequest(url, params, CompanyResponse.class), new BaseListener<CompanyResponse>(this) {
                // Stores whatever company and user come back. After a register, any existing
                // TabActivity is finished and a new one is started, and then this screen closes
                // with RESULT_OK.
                @Override protected void onSuccess(CompanyResponse response) {
                    if (response != null) {
                        if (response.company != null) {
                            UserStorage.get().saveCompany(response.company);
                        }
                        if (response.user != null) {
                            UserStorage.get().saveBusinessUser(response.user);
                        }
                    }
                    if (TextUtils.isEmpty(companyId)) {
                        // 新建流程
                        if (TabActivity.instance != null) {
                            TabActivity.instance.finish();
                        }
                        TabActivity.actionStart(getActivity());
                    }
                    setResult(RESULT_OK);
                    // Records the update time before closing.
                    UserStorage.setLastUpdateTime(System.currentTimeMillis());

                    finish();

                }

                // Shows a toast after the base handling and keeps the form open so the user can
                // retry.
                @Override public void onFail(String errorMessage) {
                    super.onFail(errorMessage);
                    toast("提交失败");
                }
            });
        }
    }

    /**
     * Takes the name from whichever name field exists. Location ids come from the picker's JSON if
     * a pick was made, otherwise from the loaded company. If neither is available, the
     * NullPointerException is caught and the ids are left out.
     */
    private Map<String, String> collectData() {
        Map<String, String> params = new HashMap<String, String>();
        if (first) {
            params.put("company_name", String.valueOf(form_name_editable.getText()));
        } else {
            params.put("company_name", String.valueOf(form_name.getText()));
        }
        params.put("company_shortname", String.valueOf(form_brand.getText()));
        params.put("company_location", String.valueOf(form_location.getText() == "请选择" ? "" : form_location.getText()));

        try {
            if (form_location.getValue() != null) {
                FriendUser.ExpectedLocation expectedLocation = objectMapper.readValue(
                        form_location.getValue(), FriendUser.ExpectedLocation.class);
                params.put("province_id", expectedLocation.province_id);
                params.put("city_id", expectedLocation.city_id);
                params.put("area_id", expectedLocation.area_id);
            } else {
                params.put("province_id", String.valueOf(company.province_id));
                params.put("city_id", String.valueOf(company.city_id));
                params.put("area_id", String.valueOf(company.area_id));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        params.put("company_address", String.valueOf(form_address.getText()));
        params.put("company_intro", String.valueOf(form_detail.getText()));
        params.put("company_contact", String.valueOf(form_contact.getText()));
        params.put("company_telphone", String.valueOf(form_telphone.getText()));

        String filesJson = imageFlowController.generateFilesJson();
        // A files JSON of five characters or fewer is sent as empty, which makes submitForm show
        // the "files" toast. For example, "[]" has length 2, so it becomes "".
        if (filesJson.length() > 5) {
            params.put("files", filesJson);
        } else {
            params.put("files", "");
        }

        return params;
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleBtnRight:
                submitForm();
                break;
        }
    }

    /**
     * Dialog 0 is the loading spinner. Cancelling it finishes the activity, unless the activity is
     * already destroyed, so backing out of a load leaves the screen.
     */
    @Nullable @Override protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog d;
        switch (id) {
            case 0:
                ProgressDialog progressDialog;
                d = progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("正在加载...");
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (!isActivityDestroyed()) finish();
                    }
                });
                break;
            default:
                d = super.onCreateDialog(id, args);
                break;
        }
        return d;
    }

    /**
     * REQ_LOCATION reloads with doNotLoadAll true, so only the cache is refreshed. REQ_PICK is
     * forwarded whatever the result code. REQ_COMPANY_INTRO ignores the result code and updates
     * the intro only when a non-null extra came back.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_LOCATION:
                if (resultCode == RESULT_OK) {
                    boolean scroll = false;
                    if (data != null) {
                        scroll = data.getBooleanExtra("scroll", scroll);
                    }
                    loadData(scroll, true);
                }
                break;
            case REQ_PICK:
                imageFlowController.onActivityResult(resultCode, data);
                break;
            case REQ_COMPANY_INTRO:
                if (data != null && data.getExtras() != null && data.getExtras().containsKey(EXTRA_COMPANY_INTRO)) {
                    String company_intro = data.getExtras().getString(EXTRA_COMPANY_INTRO);
                    if (company_intro != null) {
                        form_detail.setText(company_intro);
                    }
                }
                break;
        }
    }

    protected void onResume() {
        super.onResume();
    }
}
