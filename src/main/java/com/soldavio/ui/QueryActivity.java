/*
 * Collects a piece of free text from the user and either posts it to the server or hands it back
 * to the calling screen, depending on which static launcher started it. Each launcher writes a
 * different set of intent extras. ensureIntent turns those extras into mode flags before onCreate
 * sets the title, hint and buttons. performSubmit later picks the first mode that matches:
 * feedback, then message, then police report, then a position query keyed by the passed id.
 * Company-intro mode skips performSubmit entirely and returns the edited text through the title
 * bar's right button.
 */
package com.soldavio.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ll.R;
import com.ll.ui.frameworks.BaseActivity;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.SimpleResponse;
import com.soldavio.storage.UserStorage;

import java.util.HashMap;
import java.util.Map;

/**
 * 问询
 */
public class QueryActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Public key for the id of the item being asked about; in the default query mode it is sent to
     * the server as position_id.
     */
    public static final String EXTRA_ID = "extra_id";
    private static final String EXTRA_IS_FEEDBACK = "is_feedback";
    private static final String EXTRA_IS_POLICE = "is_police";
    private static final String EXTRA_IS_MESSAGE = "is_message";
    private static final String EXTRA_TITLE_TEXT = "title_text";
    private static final String EXTRA_HINT_TEXT = "hint_text";
    private static final String EXTRA_SUBMIT_TEXT = "submit_text";
    private static final String EXTRA_COMPANY_INTRO = "company_intro";

    private static final Integer RESULT_CODE_COMPANY_INTRO = 111;

    /**
     * All mode fields are filled once by ensureIntent from the launching intent, and stay at their
     * defaults when the matching extra is absent.
     */
    private String dataId;
    private boolean isFeedback;
    private boolean isPolice;
    private boolean isMessage, isCompanyIntro;
    private String titleText, hintText, submitText, companyIntro;

    /**
     * Only the id is supplied, so every mode flag stays false and a submit takes the final branch,
     * posting to the position endpoint.
     */
    public static void actionQuery(Activity activity, String id) {
        Intent intent = new Intent(activity, QueryActivity.class);
        intent.putExtra(EXTRA_ID, id);
        activity.startActivity(intent);
    }

    public static void actionFeedback(Activity activity) {
        Intent intent = new Intent(activity, QueryActivity.class);
        intent.putExtra(EXTRA_IS_FEEDBACK, true);
        activity.startActivity(intent);
    }

    /**
     * Message mode posts nothing; the typed text is returned to the caller in the result intent's
     * action string.
     */
    public static void actionMessageForResult(Activity activity, String titleText, String submitText, String hintText, int requestCode) {
        Intent intent = new Intent(activity, QueryActivity.class);
        intent.putExtra(EXTRA_IS_MESSAGE, true);
        intent.putExtra(EXTRA_TITLE_TEXT, titleText);
        intent.putExtra(EXTRA_SUBMIT_TEXT, submitText);
        intent.putExtra(EXTRA_HINT_TEXT, hintText);
        activity.startActivityForResult(intent, requestCode);
    }


    /**
     * Starting through the fragment makes the result arrive in that fragment's onActivityResult
     * rather than only in its host activity's.
     */
    public static void actionMessageForResult(Fragment fragment, String titleText, String submitText, String hintText, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), QueryActivity.class);
        intent.putExtra(EXTRA_IS_MESSAGE, true);
        intent.putExtra(EXTRA_TITLE_TEXT, titleText);
        intent.putExtra(EXTRA_SUBMIT_TEXT, submitText);
        intent.putExtra(EXTRA_HINT_TEXT, hintText);
        fragment.startActivityForResult(intent, requestCode);
    }


    /**
     * Preset title, button and hint texts are stored under the keys message mode uses, but
     * isMessage stays false, so a submit takes the police branch.
     */
    public static void actionPoliceReport(Activity activity) {
        Intent intent = new Intent(activity, QueryActivity.class);
        intent.putExtra(EXTRA_IS_POLICE, true);
        intent.putExtra(EXTRA_TITLE_TEXT, "举报");
        intent.putExtra(EXTRA_SUBMIT_TEXT, "提交");
        intent.putExtra(EXTRA_HINT_TEXT, "请输入举报原因");
        activity.startActivity(intent);
    }

    /**
     * The mode turns on when the extra key is present, even if its value is null; a null intro
     * shows a hint instead of prefilled text.
     */
    public static void actionCompanyIntro(Activity activity, String companyIntro, int requestCode) {
        Intent intent = new Intent(activity, QueryActivity.class);
        intent.putExtra(EXTRA_COMPANY_INTRO, companyIntro);
        activity.startActivityForResult(intent, requestCode);
    }

    private EditText editTextContent;
    private Button submit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the branches below, which read the flags it sets.
        ensureIntent();

        setContentView(R.layout.query_activity);

        editTextContent = findView(R.id.editTextContent);
        submit = findView(R.id.imageButtonSubmit);
        submit.setOnClickListener(this);
        if(isFeedback){
            getTitleController().setTitleText("意见反馈");
            editTextContent.setHint("说些什么...");
        }
        // Flags are checked one after another, so if several are set, the later block's title
        // wins.
        if(isMessage){
            getTitleController().setTitleText(titleText);
            // An empty or missing hint falls back to a fixed default hint.
            editTextContent.setHint(TextUtils.isEmpty(hintText) ? "说些什么...":hintText);
            submit.setText(submitText);
        }
        if(isCompanyIntro){
            getTitleController().setTitleText("公司介绍");
            if(companyIntro==null){
                editTextContent.setHint(TextUtils.isEmpty(hintText) ? "公司介绍的详细更能吸引人才哦...":hintText);
            }else{
                editTextContent.setText(companyIntro);
            }
            // The submit button is hidden in this mode; saving goes only through the title bar's
            // right button.
            editTextContent.setFocusable(true);
            submit.setVisibility(View.INVISIBLE);
            getTitleController().setTitleLeft(R.drawable.back, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back also reports RESULT_OK, but with no extras, so a caller must check for
                    // the EXTRA_COMPANY_INTRO extra to tell a save from a back.
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            getTitleController().setTitleRight("保存", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // The current text, possibly an empty string, is returned under the same key
                    // that carried the text in.
                    String companyIntro= editTextContent.getText().toString();
                    bundle.putString(EXTRA_COMPANY_INTRO, companyIntro);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);

                    setResult(RESULT_OK, intent);
                    finish();

                }
            });
        }else {
            // The left title slot is cleared first, then replaced with a text button that sends
            // its clicks to this activity's onClick.
            getTitleController().setTitleLeft(0, null);
            getTitleController().setTitleLeft("取消", this);
        }
    }

    private void ensureIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_ID))
            dataId = intent.getStringExtra(EXTRA_ID);

        if (intent.hasExtra(EXTRA_IS_FEEDBACK))
            isFeedback = intent.getBooleanExtra(EXTRA_IS_FEEDBACK, false);
        if (intent.hasExtra(EXTRA_IS_POLICE))
            isPolice = intent.getBooleanExtra(EXTRA_IS_POLICE, false);

        if(intent.hasExtra(EXTRA_IS_MESSAGE)){
            isMessage = intent.getBooleanExtra(EXTRA_IS_MESSAGE, false);
            titleText = intent.getStringExtra(EXTRA_TITLE_TEXT);
            submitText = intent.getStringExtra(EXTRA_SUBMIT_TEXT);
            hintText = intent.getStringExtra(EXTRA_HINT_TEXT);
        }

        // Presence alone sets the flag; the stored string may be null.
        if(intent.hasExtra(EXTRA_COMPANY_INTRO)){
            isCompanyIntro = true;
            companyIntro= intent.getStringExtra(EXTRA_COMPANY_INTRO);
        }

        // With no mode flag and no id, there is nothing to submit against, so the screen closes.
        if (!isFeedback && !isPolice && !isMessage && !isCompanyIntro && dataId == null) finish();
    }

    @Override
    public void onClick(View v) {
        // Clicks are routed by view id; any id other than the two listed is ignored.
        switch (v.getId()) {
            case R.id.imageButtonSubmit:
                performSubmit();
                break;
            case R.id.defaultBack:
                onBackPressed();
                break;
        }
    }

    /**
     * Blank input only shows a toast and never reaches a branch. In message mode nothing is sent
     * over the network, while the other three modes each send one async request.
     */
    private void performSubmit() {
        String content = retrieveText(R.id.editTextContent);
        if (TextUtils.isEmpty(content)) {
            toast("请输入内容");
        } else if (isFeedback) {
            userlog("feedback %s", content);
            Map<String, String> param = new HashMap<String, String>();
            param.put("user_id", UserStorage.get().getUserId());
            param.put("content", content);
            // The activity finishes only in onSuccess, so if the request does not succeed the
            // screen stays open with the text still entered.
            getSpiceManager().execute(new SimpleRequest("/sys/feedback", param, SimpleResponse.class),
                    new BaseListener<SimpleResponse>(this) {
                        @Override
                        protected void onSuccess(SimpleResponse simpleResponse) {
                            toast("提交成功");
                            finish();
                        }
                    });
        } else if(isMessage){
            userlog("message %s", content);
            Intent data = new Intent();
            // The text travels as the intent action, so the caller reads it with getAction().
            data.setAction(content);
            setResult(Activity.RESULT_OK, data);
            finish();

        }else if (isPolice) {
            userlog("police report %s", content);
            Map<String, String> param = new HashMap<String, String>();
            param.put("user_id", UserStorage.get().getUserId());
            param.put("content", content);
            // Uses the same endpoint and parameters as the feedback branch; the reports differ
            // only in their log line.
            getSpiceManager().execute(new SimpleRequest("/sys/feedback", param, SimpleResponse.class),
                    new BaseListener<SimpleResponse>(this) {
                        @Override
                        protected void onSuccess(SimpleResponse simpleResponse) {
                            toast("提交成功");
                            finish();
                        }
                    });
        } else {
            userlog("query %s", content);
            Map<String, String> param = new HashMap<String, String>();
            param.put("user_id", UserStorage.get().getUserId());
            param.put("content", content);
            // dataId comes from EXTRA_ID; this branch is reached whenever no mode flag is set.
            param.put("position_id", dataId);
            getSpiceManager().execute(new SimpleRequest("/position/feedback", param, SimpleResponse.class),
                    new BaseListener<SimpleResponse>(this) {
                        @Override
                        protected void onSuccess(SimpleResponse simpleResponse) {
                            toast("提交成功");
                            finish();
                        }
                    });
        }
    }
}
