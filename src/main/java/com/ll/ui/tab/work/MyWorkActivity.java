package com.ll.ui.tab.work;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ll.R;
import com.ll.model.Apply;
import com.ll.response.ApplyResponse;
import com.ll.ui.adapters.MyWorkPositionArrayAdapter;
import com.ll.ui.controllers.EmptyViewController;
import com.ll.ui.frameworks.BaseActivity;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.BaseResponse;
import com.soldavio.storage.UserStorage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MyWorkActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener, View.OnClickListener {
    private static Map<String, String> params = new HashMap<String, String>();
    private PullToRefreshListView listView;
    private MyWorkPositionArrayAdapter adapter;
    private Object currentItem;
    private EmptyViewController emptyViewController;
    private int page = 1;
    private String userId = UserStorage.get().loadUser()._id;
    private boolean returnFromDetail = false;

    public static void actionMyWork(Activity activity) {
        Intent intent=new Intent(activity, MyWorkActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (returnFromDetail) {
            reloadData(false);
            returnFromDetail = false;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_my_work);

        listView = (PullToRefreshListView) findViewById(R.id.refreshListViewMyWork);

        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);

        listView.setOnItemClickListener(this);

        getTitleController().setTitleText("我的工作");
        emptyViewController = new EmptyViewController(findView(R.id.emptyFragment)) {
            @Override
            public String getTitle() {
                return "哎呀，没有工作啊，快去申请吧";
            }

            @Override
            public String getSubTitle() {
                return null;
            }

            @Override
            public String getButtonText() {
                return null;
            }

            @Override
            public void performNext() {

            }
        };
        emptyViewController.show(false);
        loadDataAndPull();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindAdapter();
        params.clear();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void buildParams() {
        params.put("pageSize", "10");
        params.put("page", String.valueOf(page));
        params.put("user_id", userId);
    }

    private void loadData() {
        if (adapter == null) {
            adapter = new MyWorkPositionArrayAdapter(getContext(), this);
            bindAdapter();
            buildParams();
            fetchData();
        } else {
            bindAdapter();
            fetchData();
            loadDataFinish();
        }
    }

    private void reloadData(Boolean clear) {
        if (clear && adapter != null)
            adapter.clear();
        loadData();
    }

    private void fetchData() {
        getTitleController().setProgress(0);
        getSpiceManager().execute(new SimpleRequest<ApplyResponse>("/position/applies", params, ApplyResponse.class), new BaseListener<ApplyResponse>() {
            @Override
            protected void onSuccess(ApplyResponse applyResponse) {
                super.onSuccess(applyResponse);
                if (applyResponse.applies == null || applyResponse.applies.length == 0) {
                    toast(getString(R.string.no_more_data));
                } else {
                    if (page <= 1)
                        adapter.clear();
                    adapter.appendAll(applyResponse.applies);
                }
                loadDataFinish();
                emptyViewController.show(adapter.isEmpty());
            }

            @Override
            public void onFinish(ApplyResponse applyResponse, SpiceException e) {
                super.onFinish(applyResponse, e);
                getTitleController().setProgress(100);
            }
        });
    }

    /**
     * 从适配器表格绑定数据
     */
    protected void bindAdapter() {
        listView.setAdapter(adapter);
    }

    /**
     * 从适配器表格解除数据绑定
     */
    protected void unbindAdapter() {
        listView.setAdapter(null);
    }

    public void loadDataAndPull() {
        listView.setRefreshing();
        loadData();
    }

    protected void loadDataFinish() {
        listView.onRefreshComplete();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        page = 1;
        params.put("page", String.valueOf(1));
        reloadData(false);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        params.put("page", String.valueOf(++page));
        loadData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        currentItem = parent.getItemAtPosition(position);
        if (currentItem instanceof Apply) {
            Apply apply = (Apply) currentItem;
            if (apply.company == null || apply.company._id == null || apply.position == null || apply.position._id == null) {
                toast("该职位已被删除");
                return;
            }
            String applyId = apply._id;
            String positionId = apply.position_id;
            String type = null;
            if (apply.type == 2 && "WAIT".equals(apply.status)) {
                type = "2";
            } else if ("ACCEPT".equals(apply.status)) {
                type = "3";
            } else if (apply.type == 1 && "WAIT".equals(apply.status)) {
                type = "4";
            }

            returnFromDetail = true;
            WorkDetailActivity.actionShowDetail(getActivity(), applyId, positionId, apply.position.position_name, type);
        }
    }

    @Override
    public void onClick(View v) {
        final Apply item = (Apply) v.getTag();
        switch (v.getId()) {
            case R.id.button_reject:
                new AlertDialog.Builder(getActivity()).setMessage("确定要拒绝？")
                        .setNegativeButton("点错了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setPositiveButton("确定拒绝", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Map<String, String> param = new HashMap<String, String>();
                                param.put("apply_id", item._id);
                                getSpiceManager().execute(new SimpleRequest<BaseResponse>("/position/refuse_apply", param, BaseResponse.class), new BaseListener<BaseResponse>() {
                                    @Override
                                    protected void onSuccess(BaseResponse baseResponse) {
                                        super.onSuccess(baseResponse);
                                        item.status = "REFUSED";
                                        adapter.notifyDataSetChanged();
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
            case R.id.button_accept_ganlan:
                Map<String, String> param = new HashMap<String, String>();
                param.put("apply_id", item._id);
                param.put("user_id", item.user_id);
                getSpiceManager().execute(new SimpleRequest<BaseResponse>("/position/accept", param, BaseResponse.class), new BaseListener<BaseResponse>() {
                    @Override
                    protected void onSuccess(BaseResponse baseResponse) {
                        super.onSuccess(baseResponse);
                        item.status = "ACCEPT";
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(String errorMessage) {
                        super.onFail(errorMessage);
                        toast(errorMessage);
                    }
                });
                break;
            case R.id.button_interview_invite:

                Apply.Interview interview = item.interview;
                String companyName = interview.company;
                String position = interview.position;
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Dialog dialog = new InterviewDialog(getContext(), companyName, position,
                        UserStorage.get().loadUser().fullname + "，您好！",
                        formatter.format(new Date(interview.date)),
                        interview.address,
                        interview.contact,
                        interview.tel);
                dialog.show();
                break;
            case R.id.button_dial:
                String phone;
                if (item.position.position_telephone != null && !"".equals(item.position.position_telephone)) {
                    phone = item.position.position_telephone;
                } else {
                    phone = item.company.company_telphone;
                }
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + phone));
                getContext().startActivity(phoneIntent);
                break;
        }
    }
    public class InterviewDialog extends AlertDialog {
        Context context;
        String name, companyName, position, interviewDateTime, interviewLocation, interviewContact, interviewCall;


        public InterviewDialog(Context context, String companyName, String position, String name, String interviewDateTime, String interviewLocation, String interviewContact, String interviewCall) {
            super(context);
            this.context = context;
            this.name = name;
            this.companyName = companyName;
            this.position = position;
            this.interviewDateTime = interviewDateTime;
            this.interviewLocation = interviewLocation;
            this.interviewContact = interviewContact;
            this.interviewCall = interviewCall;
        }


        public InterviewDialog(Context context, int theme) {
            super(context, theme);
            this.context = context;
        }


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.display_interview_activity);
            TextView textViewName = (TextView) findViewById(R.id.textView_name);
            TextView textViewContent = (TextView) findViewById(R.id.textView_content);
            TextView textViewInterviewDateTime = (TextView) findViewById(R.id.textView_interview_datetime);
            TextView textViewInterviewLocation = (TextView) findViewById(R.id.textView_interview_location);
            TextView textViewInterviewContact = (TextView) findViewById(R.id.textView_interview_contact);
            TextView textViewInterviewCall = (TextView) findViewById(R.id.textView_interview_call);

            String content = companyName + "邀请您来面试" + position + "职位。";

            SpannableStringBuilder contentText = new SpannableStringBuilder(content);
            contentText.setSpan(new ForegroundColorSpan(Color.parseColor("#05b3a1")), 0, companyName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            contentText.setSpan(new ForegroundColorSpan(Color.parseColor("#05b3a1")), content.indexOf("来面试") + 3, content.indexOf("职位"), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            textViewName.setText(name);
            textViewContent.setText(contentText);
            textViewInterviewDateTime.setText(interviewDateTime);
            textViewInterviewLocation.setText(interviewLocation);
            textViewInterviewContact.setText(interviewContact);
            textViewInterviewCall.setText(interviewCall);

        }
    }
}
