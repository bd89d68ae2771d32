/*
 * Second step of the resume wizard: collects degree, salary, expected positions and expected
 * locations for the user id from the caller, then posts them to /user/update_profile. Degree uses
 * a popup list whose value goes in the view's tag. Positions and locations are chosen in child
 * activities. This activity never writes them itself; after each pick returns OK it reads them
 * back from the User in UserStorage, and it reads that stored User again when validating and
 * collecting. On success the returned user is saved and RESULT_OK is set before finishing, which
 * ResumeWizardAddActivity passes on to its own caller.
 */
package com.ll.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.ll.R;
import com.ll.ui.frameworks.BaseActivity;
import com.ll.ui.tab.setting.profile.ChooseExpectLocationActivity;
import com.ll.ui.tab.setting.profile.ChooseExpectWorkActivity;
import com.soldavio.model.BaseModule;
import com.soldavio.model.User;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.UserResponse;
import com.soldavio.storage.UserStorage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class ResumeWizardUpdateActivity extends BaseActivity implements View.OnClickListener {

    private static final int REQ_POSITION = 3;
    private static final int REQ_LOCATION = 4;
    private String userId;
    private EditText editTextDiploma;
    private EditText editTextSalary;
    private EditText editTextExpectPosition;
    private EditText editTextExpectLocation;
    HashMap<String, String> formTitleNameOverride = new HashMap<String, String>();

    public static void actionShow(Activity activity, int requestCode, String userId) {
        Intent intent = new Intent(activity, ResumeWizardUpdateActivity.class);
        intent.putExtra("userId", userId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Turns an EditText into a popup picker. The names and values array resources are indexed by
     * the same position, so they must have the same length and order. The text shows the name and
     * the tag holds the value to send.
     */
    private static void makePopList(final Context context, final EditText editText, final int namesRes,
            final int valuesRes) {
        editText.setFocusableInTouchMode(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context).setItems(namesRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editText.setText(context.getResources().getStringArray(namesRes)[which]);
                        editText.setTag(R.id.content, context.getResources().getStringArray(valuesRes)[which]);
                    }
                }).show();
            }
        });
    }

    public void parseIntent() {
        userId = getIntent().getStringExtra("userId");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseIntent();
        // An empty or missing user id closes the screen before any layout or request.
        if (TextUtils.isEmpty(userId)) {
            finish();
        } else {
            setContentView(R.layout.resume_wizard_update_activity);
            findViews();
            final HashMap<String, String> paramAction = new HashMap<String, String>();
            paramAction.put("user_id", userId);
            paramAction.put("action_type", String.valueOf(5));
            // Fire-and-forget action report; its callbacks are empty.
            getSpiceManager().execute(
                    new SimpleRequest<UserResponse>("/user/user_action", paramAction, UserResponse.class),
                    new BaseListener<UserResponse>(this) {
                        @Override
                        protected void onSuccess(UserResponse response) {
                        }

                        @Override
                        public void onFail(String errorMessage) {
                        }
                    });
        }
    }

    private void findViews() {
        Context context = getContext();

        // Salary stays a normal text field; collectData sends its text directly.
        editTextSalary = findView(R.id.editTextSalary);

        editTextExpectPosition = findView(R.id.editTextExpectPosition);
        editTextExpectPosition.setFocusableInTouchMode(false);
        editTextExpectPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] names = getResources().getStringArray(R.array.position_names);
                String[] values = getResources().getStringArray(R.array.position_values);
                // Passes both arrays plus resource-name prefixes, a count and a title to the
                // chooser. The chooser's selection is read from UserStorage in populateExpPosLoc
                // when it returns OK.
                ChooseExpectWorkActivity.actionChooseForResult(getActivity(), names, values, "position_names_for_",
                        "position_values_for_", 5, "expected_names", "求职方向",
                        REQ_POSITION);
            }
        });
        editTextDiploma = findView(R.id.editTextDiploma);
        // The degree value comes from this list's tag, so the degree stays "null" and fails
        // validation until an item is chosen.
        makePopList(context, editTextDiploma, R.array.education_names, R.array.education_values);
        editTextExpectLocation = findView(R.id.editTextExpectLocation);
        editTextExpectLocation.setFocusableInTouchMode(false);
        editTextExpectLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseExpectLocationActivity.actionChooseForResult(getActivity(), 3,
                        REQ_LOCATION);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.buttonSubmit: {
            validForms();
            break;
        }
        default:
            break;
        }
    }

    private void validForms() {

        final Map<String, String> params = collectData();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = entry.getValue();
            // collectData uses a HashMap, so which empty field is reported first has no fixed
            // order. Keys missing from the shared map, such as expected_works, get the generic
            // prompt.
            if (TextUtils.isEmpty(value) || "null".equals(value)) {
                if (ResumeWizardAddActivity.keyToastOverrideMap.containsKey(entry.getKey())) {
                    toast(ResumeWizardAddActivity.keyToastOverrideMap.get(entry.getKey()));
                } else {
                    toast("请全部填写完整");
                }
                return;
            }
        }

        // Field checks alone do not prove any positions or locations were chosen, so the stored
        // user's arrays are checked for at least one entry.
        User user = UserStorage.get().loadUser();
        if (user.expected_locations == null || user.expected_locations.length == 0) {
            toast("请选择目标地点");
        } else if (user.expected_works == null || user.expected_works.length == 0) {
            toast("请选择求职方向");
        } else {
            performUpdateResume(params);
        }
    }

    private void performUpdateResume(final Map<String, String> params) {
        final HashMap<String, String> paramAction = new HashMap<String, String>();
        paramAction.put("user_id", userId);
        paramAction.put("action_type", String.valueOf(6));
        // Sent alongside the profile update; only the update response moves the screen forward.
        getSpiceManager().execute(new SimpleRequest<UserResponse>("/user/user_action", paramAction, UserResponse.class),
                new BaseListener<UserResponse>(this) {

                    @Override
                    public void onFail(String errorMessage) {

                    }

                    @Override
                    protected void onSuccess(UserResponse response) {

                    }
                });

        getSpiceManager().execute(
                new SimpleRequest<UserResponse>("/user/update_profile", params, UserResponse.class),
                new BaseListener<UserResponse>(this) {
                    @Override
                    protected void onSuccess(UserResponse response) {
                        if (response != null) {
                            UserStorage.get().saveUser(response.user);
                        }
                        // RESULT_OK tells ResumeWizardAddActivity to finish too.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQ_POSITION:
        case REQ_LOCATION: {
            // A cancelled chooser leaves the current summaries unchanged.
            if (resultCode == RESULT_OK) {
                populateExpPosLoc();
            }
            break;
        }

        default: {
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
        }
    }

    private void populateExpPosLoc() {
        User user = UserStorage.get().loadUser();
        String expectTitleName = "无";
        // Shows the first entry, plus the total when there are more. For example, three works
        // become the first name, then "等3个". With none, it shows "无".
        if (user.expected_works != null && user.expected_works.length != 0) {
            expectTitleName = user.expected_works[0].toString();
            if (user.expected_works.length > 1) {
                expectTitleName += "等" + user.expected_works.length + "个";
            }
        }

        editTextExpectPosition.setText(expectTitleName);

        String expectLocationName = "无";
        if (user.expected_locations != null && user.expected_locations.length != 0) {
            expectLocationName = user.expected_locations[0].toString();
            if (user.expected_locations.length > 1) {
                expectLocationName += "等" + user.expected_locations.length + "个";
            }
        }
        editTextExpectLocation.setText(getNonEmptyString(expectLocationName));
    }

    private Map<String, String> collectData() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", userId);
        // A tag that was never set becomes the string "null", which validForms treats as empty.
        params.put("degree", String.valueOf(editTextDiploma.getTag(R.id.content)));
        params.put("salary", String.valueOf(editTextSalary.getText()));

        User user = UserStorage.get().loadUser();
        String expected_works = null;
        try {
            // The stored arrays are sent as JSON after BaseModule.removeMetadata. If serialization
            // throws, the value stays null and fails the empty check.
            expected_works = new ObjectMapper().writeValueAsString(user.expected_works);
            expected_works = BaseModule.removeMetadata(expected_works);
        } catch (IOException e) {
            e.printStackTrace();
        }
        params.put("expected_works", expected_works);

        String expect_locations = null;
        try {
            expect_locations = new ObjectMapper().writeValueAsString(user.expected_locations);
            expect_locations = BaseModule.removeMetadata(expect_locations);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // This key is not in keyToastOverrideMap, so an empty value gives the generic prompt.
        params.put("expect_locations", expect_locations);
        return params;
    }
}
