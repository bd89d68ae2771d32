/*
 * Shows an editable interview invitation for one job application and posts it to the server.
 * actionNotifyInterview starts the screen for a result with
 * ResumeDetailActivity.REQ_INTERVIEW_INVITE and the caller's Bundle, which must hold a
 * serializable Apply under "apply". onCreate reads that Apply first. It then fills in the
 * greeting, a message with the company and position names highlighted, the current time, and the
 * location, contact and phone, each taken from the position or else from the stored Company. Send
 * checks those three fields and posts to /company/interview; on success it returns RESULT_OK with
 * sendSuccess=true and finishes.
 */
package com.ll.ui.enterprise.tab.talents.resume;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ll.R;
import com.ll.model.Apply;
import com.ll.model.BusinessUser;
import com.ll.model.Company;
import com.ll.ui.frameworks.BaseActivity;
import com.ll.utils.DateTimePickDialogUtil;
import com.soldavio.model.Position;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.BaseResponse;
import com.soldavio.storage.UserStorage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class NotifyInterviewActivity extends BaseActivity implements OnClickListener {

    private TextView textViewDate;
    private TextView textViewName;
    private TextView textViewContent;
    private TextView textViewInterviewDateTime;
    private TextView textViewInterviewLocation;
    private TextView textViewInterviewContact;
    private TextView textViewInterviewCall;
    private Button btnCancel;
    private Button btnSend;

    /**
     * Pattern "yyyy-MM-dd HH:mm"; assigned in onCreate, so it is null before then.
     */
    SimpleDateFormat sdf;

    private BusinessUser businessUser;
    private Position position;
    private String userName;
    private Apply apply;


    public static void actionNotifyInterview(Activity activity, Bundle data) {
        Intent intent = new Intent(activity, NotifyInterviewActivity.class);
        intent.putExtras(data);
        // The request code lets the launching activity match the result that the send-success path
        // sets.
        activity.startActivityForResult(intent, ResumeDetailActivity.REQ_INTERVIEW_INVITE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the texts are built, because it fills position and userName; if the
        // Bundle lacks "apply", apply is null and parseIntent fails on its first dereference.
        parseIntent();

        setContentView(R.layout.notify_interview_activity);
        ButterKnife.inject(this);

        textViewDate = findView(R.id.textView_date);
        textViewName = findView(R.id.textView_name);
        textViewContent = findView(R.id.textView_content);
        textViewInterviewDateTime = findView(R.id.textView_interview_datetime);
        textViewInterviewLocation = findView(R.id.textView_interview_location);
        textViewInterviewContact = findView(R.id.textView_interview_contact);
        textViewInterviewCall = findView(R.id.textView_interview_call);
        btnCancel = findView(R.id.btn_cancel);
        btnSend = findView(R.id.btn_send);

        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");


        // The current time is the starting value for both the header date and the interview time.
        String dateText = sdf.format(Calendar.getInstance().getTime());

        textViewDate.setText(dateText);
        textViewName.setText(userName + " 您好！");

        Company company = UserStorage.get().getCompany();
        final String companyName = company.company_name;
        final String text = companyName + "邀请您来面试" + position.position_name + "职位。";
        SpannableStringBuilder contentText = new SpannableStringBuilder(text);
        // Both spans share one color. For company "Acme" and position "Dev", text is
        // "Acme邀请您来面试Dev职位。": the first span covers 0..4 ("Acme"), and the second starts at
        // indexOf("来面试")+3 = 7+3 = 10 and ends at indexOf("职位") = 13, covering "Dev".
        contentText.setSpan(new ForegroundColorSpan(Color.parseColor("#05b3a1")), 0, companyName.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        contentText.setSpan(new ForegroundColorSpan(Color.parseColor("#05b3a1")),
                text.indexOf("来面试")+3, text.indexOf("职位") ,Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        textViewContent.setText(contentText);

        textViewInterviewDateTime.setText(dateText);


        // Each of the three values falls back to the company's field when the position's is null
        // or empty; for example, an empty position_address shows company_address.
        String address = position.position_address == null ||
                "".equals(position.position_address) ? company.company_address : position.position_address;
        String contact = position.position_contacts == null ||
                "".equals(position.position_contacts) ? company.company_contact :  position.position_contacts;
        String tel = position.position_telephone == null ||
                "".equals(position.position_telephone) ? company.company_telphone :  position.position_telephone;

        textViewInterviewLocation.setText(address);
        textViewInterviewContact.setText(contact);
        textViewInterviewCall.setText(tel);


        textViewDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is seeded with the date text currently shown and is given both date
                // views.
                DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(getActivity(),
                        textViewDate.getText().toString());
                dateTimePicKDialog.dateTimePicKDialog(textViewDate,textViewInterviewDateTime);
            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> param = new HashMap<>();
                // Only emptiness is checked, in the order location, contact, phone; the first
                // empty field shows a toast and nothing is sent.
                if ("".equals(textViewInterviewLocation.getText().toString())) {
                    toast("请输入面试地点");
                } else if ("".equals(textViewInterviewContact.getText().toString())) {
                    toast("请输入联系人");
                } else if ("".equals(textViewInterviewCall.getText().toString())) {
                    toast("请输入联系电话");
                } else {
                    // The apply id, company and position come from the loaded data, while date,
                    // address, tel and contact are read from the screen, so values on screen at
                    // send time are what the server receives.
                    param.put("apply_id", apply._id);
                    param.put("company", companyName);
                    param.put("position", position.position_name);
                    param.put("date", textViewInterviewDateTime.getText().toString());
                    param.put("address", textViewInterviewLocation.getText().toString());
                    param.put("tel", textViewInterviewCall.getText().toString());
                    param.put("contact", textViewInterviewContact.getText().toString());
                    getSpiceManager().execute(new SimpleRequest("/company/interview", param, BaseResponse.class), new BaseListener<BaseResponse>() {
                        @Override
                        protected void onSuccess(BaseResponse baseResponse) {
                            super.onSuccess(baseResponse);
                            toast("发送成功");
                            // The caller reads sendSuccess from this intent together with
                            // RESULT_OK.
                            Intent intent = new Intent();
                            intent.putExtra("sendSuccess",true);
                            setResult(RESULT_OK, intent);
                            finish();
                        }

                        @Override
                        public void onFail(String failMessage) {
                            super.onFail(failMessage);
                            // On failure the server's message is shown and the screen stays open,
                            // so the user can try again.
                            toast(failMessage);
                        }
                    });
                }
            }
        });
    }

    /**
     * Left empty; every button here has its own anonymous listener.
     */
    @Override
    public void onClick(View view) {

    }

    public void parseIntent() {
        businessUser = UserStorage.get().loadBusinessUser();
        apply = (Apply) getIntent().getSerializableExtra("apply");
        // Both the position and the applicant's user must be present on the Apply, since onCreate
        // reads their names.
        position = apply.position;
        userName = apply.user.fullname;
    }
}
