/*
 * Shows a chat with one other user, whose id and screen title come from the intent extras "to" and
 * "title". onCreate stops early without a login, otherwise builds an adapter that picks a right or
 * left row layout by sender, wires the pull list and loads page 1. Pulling down fetches the next
 * page number. Sending a message refetches page 1 and appends it. While the screen is started,
 * RefreshController polls every five seconds and appends new messages from the other user. Every
 * pause posts a sticky ConversationChangedEvent.
 */
package com.ll.ui.tab.friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ll.App;
import com.ll.R;
import com.ll.ui.adapters.BaseArrayAdapter;
import com.ll.ui.frameworks.SimplePullListActivity;
import com.ll.ui.tab.setting.profile.UserDetailEditActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.cloud.CloudManager;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.BaseResponse;
import com.soldavio.response.MessageResponse;
import com.soldavio.storage.UserStorage;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MessageConversationActivity extends SimplePullListActivity implements PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener {
    private EditText editTextMessage;
    /**
     * Id of the other user, read from the "to" extra.
     */
    private String to;
    private String titleText;
    /**
     * Logged-in user's id, set in onCreate only after the login check passes.
     */
    private String me;


    private BaseArrayAdapter<MessageResponse.Message> listAdapter;
    private RefreshController refreshController;


    /**
     * All three launchers put the same two extras, which parseIntent reads back.
     */
    public static void actionShowConversation(Context context, String userId, String title) {
        Intent intent = new Intent(context, MessageConversationActivity.class);
        intent.putExtra("to", userId);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    public static void actionShowConversationForResult(Activity activity, int req, String userId, String title) {
        Intent intent = new Intent(activity, MessageConversationActivity.class);
        intent.putExtra("to", userId);
        intent.putExtra("title", title);
        activity.startActivityForResult(intent, req);
    }

    public static void actionShowConversationForResult(Fragment fragment, int req, String userId, String title) {
        Intent intent = new Intent(fragment.getActivity(), MessageConversationActivity.class);
        intent.putExtra("to", userId);
        intent.putExtra("title", title);
        fragment.startActivityForResult(intent, req);
    }

    /**
     * Either field is null when the launching intent lacks the extra; nothing here checks for
     * that.
     */
    private void parseIntent() {

        to = getIntent().getStringExtra("to");
        titleText = getIntent().getStringExtra("title");


    }

    @Override
    protected int getLayoutResource() {
        return R.layout.message_detail_list_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseIntent();

        // Without a login the screen finishes before any views, adapter or requests are set up.
        if (!ensureLogin()) {
            finish();
            return;
        }

        // me has to be set before the adapter exists, because getItemViewType calls me.equals for
        // every row.
        me = UserStorage.get().getUserId();

        getTitleController().setTitleText(titleText);
        setTitle(titleText);

        findViews();

        listAdapter = new BaseArrayAdapter<MessageResponse.Message>(getContext()) {
            // Two view types let the list recycle a right-side row only for another message from
            // me, and a left-side row only for the other user.
            public static final int VIEW_TYPE_MESSAGE_ME = 0;
            public static final int VIEW_TYPE_MESSAGE_HIM = 1;

            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                MessageResponse.Message item = getItem(position);

                // A message with a null sender counts as the other user's and gets the left
                // layout.
                return item.from != null && me.equals(item.from.user_id) ? VIEW_TYPE_MESSAGE_ME : VIEW_TYPE_MESSAGE_HIM;
            }


            @Override
            protected View newView(LayoutInflater inflater, int position, MessageResponse.Message item, ViewGroup parent) {
                int viewId;

                // The layout choice goes through getItemViewType, so the inflated layout always
                // matches the type the list recycles by.
                if (isMessageFromMe(position)) {
                    viewId = R.layout.message_detail_list_item_right;

                } else {
                    viewId = R.layout.message_detail_list_item_left;

                }

                return inflater.inflate(viewId, parent, false);
            }

            @Override
            protected void bindView(int position, MessageResponse.Message item, View view) {
                TextView textViewMessage;
                TextView textViewPublishDate;

                textViewMessage = findView(view, R.id.textViewMessage);
                textViewMessage.setText(item.content);

                textViewPublishDate = findView(view, R.id.textViewPublishDate);
                textViewPublishDate.setText(App.formatDateFromNow2(item.created));

                final ImageView imageView = findView(view, R.id.imageViewAvatar);
                // The message rides on the avatar as its tag, so onClick can find whose profile to
                // open.
                imageView.setTag(item);
                imageView.setOnClickListener(MessageConversationActivity.this);

                ImageLoader.getInstance().displayImage(
                        CloudManager.makePreviewUrl(item.from == null ? null : item.from.photo, imageView),
                        imageView
                        , App.getDisplayImageOptionForUser(0));

            }

            private boolean isMessageFromMe(int position) {

                return getItemViewType(position) == VIEW_TYPE_MESSAGE_ME;
            }
        };
        getPullToRefreshListView().setAdapter(listAdapter);
        // Only pulling from the top of the list starts a refresh, so onPullUpToRefresh stays
        // empty.
        getPullToRefreshListView().setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // A transparent divider removes the lines between chat rows.
        getPullToRefreshListView().getRefreshableView().setDivider(new ColorDrawable(Color.TRANSPARENT));


        // Created after me is set, so the controller gets the real ids for both users.
        refreshController = new RefreshController(this, getSpiceManager(), to, me);
        loadData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        editTextMessage.requestFocus();
        // The timer starts each time the screen becomes visible, and onStop cancels it, so polling
        // runs only while the screen is started.
        refreshController.startCountDown();
    }



    @Override
    protected void onStop() {
        refreshController.stopCountDown();
        super.onStop();
    }

    private void findViews() {
        editTextMessage = findView(R.id.editTextMessage);
        findView(R.id.buttonSubmit).setOnClickListener(this);
    }

    public BaseArrayAdapter<MessageResponse.Message> getListAdapter() {
        return listAdapter;
    }

    /**
     * Next page number to request. It starts at 1 and rises only after a successful load.
     */
    private int page = 1;
    private int pageSize = 100;

    @Override
    protected void loadData() {
        super.loadData();
        Map<String, String> params = new HashMap<>();
        params.put("to", to);
        params.put("from", me);
        params.put("page", String.valueOf(page));
        params.put("pageSize", String.valueOf(pageSize));
        getSpiceManager().execute(new SimpleRequest("/message/conversation", params, MessageResponse.class), new BaseListener<MessageResponse>(this) {

            @Override
            protected void onSuccess(MessageResponse messageListResponse) {

                getListAdapter().appendAllReversely(messageListResponse.messages);
                // Only the first page scrolls to the bottom; later pages loaded by pulling down
                // don't call scrollToLast.
                if (page == 1) {
                    scrollToLast();
                }
                // A failed load leaves page unchanged, so the next pull asks for the same page
                // again.
                page++;

            }

            @Override
            public void onFinish(MessageResponse messageListResponse, SpiceException spiceException) {
                // onFinish receives either the response or the exception, and ends the loading
                // state in both cases.
                loadDataFinish();
            }
        });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Each pull-down asks for the page number stored in page, so successive pulls go 2, 3 and
        // so on after the first load.
        loadData();

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSubmit:
                // An empty field sends nothing.
                if (!TextUtils.isEmpty(editTextMessage.getText())) {
                    String message = String.valueOf(editTextMessage.getText());
                    HashMap<String, String> param = new HashMap<>();
                    param.put("from", me);
                    param.put("to", to);
                    param.put("content", message);
                    getSpiceManager().execute(new SimpleRequest("/message/send", param, BaseResponse.class)
                            , new BaseListener<BaseResponse>(this) {
                        @Override
                        protected void onSuccess(BaseResponse baseResponse) {
                            // After a send, page 1 is fetched again instead of adding the text
                            // locally. The field is cleared only on success, so a failed send
                            // keeps the typed text.
                            loadFirstPageData();
                            editTextMessage.getText().clear();
                        }
                    });

                }
                break;

            // Avatar clicks arrive here because bindView registers this activity as each avatar's
            // listener.
            case R.id.imageViewAvatar:
                Object tag = v.getTag();
                if (tag instanceof MessageResponse.Message) {
                    MessageResponse.Message message = (MessageResponse.Message) tag;
                    if (message.from != null) {
                        UserDetailEditActivity.actionEdit(this, message.from.user_id);
                    }
                }
                break;
        }
    }


    /**
     * Always requests page 1 and never touches the page counter, so later pull-downs continue from
     * where they were.
     */
    private void loadFirstPageData() {
        Map<String, String> params = new HashMap<>();
        params.put("to", to);
        params.put("from", me);
        params.put("page", String.valueOf(1));
        params.put("pageSize", String.valueOf(pageSize));
        getSpiceManager().execute(new SimpleRequest("/message/conversation", params, MessageResponse.class), new BaseListener<MessageResponse>(this) {

            @Override
            protected void onSuccess(MessageResponse messageListResponse) {

                // Arrays.asList wraps the array without copying it, so this reverses
                // messageListResponse.messages itself before appendAll reads it.
                Collections.reverse(Arrays.asList(messageListResponse.messages));
                getListAdapter().appendAll(messageListResponse.messages);
                scrollToLast();

            }

            @Override
            public void onFinish(MessageResponse messageListResponse, SpiceException spiceException) {
                loadDataFinish();
            }
        });
    }

    @Override
    protected void onPause() {
        // The keyboard is hidden only when the screen is going away for good.
        if (isFinishing()) {
            hideSystemKeyBoard();
        }

        // The event is sticky, so a subscriber that registers later still gets the latest one. It
        // is posted on every pause, not just on finish.
        EventBus.getDefault().postSticky(new ConversationChangedEvent());
        super.onPause();

    }

    private void scrollToLast() {
        ListView listView = getPullToRefreshListView().getRefreshableView();
        // Selecting the position equal to the item count moves the list to its end.
        listView.setSelection(listAdapter.getCount());
    }


    /**
     * An inner class, so it reaches the activity's adapter and scrollToLast. It keeps its own
     * copies of both user ids.
     */
    public class RefreshController {
        private Timer timer;

        private final Activity activity;
        private final SpiceManager spiceManager;
        private final String to;
        private final String me;

        public RefreshController(Activity activity, SpiceManager spiceManager, String to, String me) {

            this.activity = activity;
            this.spiceManager = spiceManager;
            this.to = to;
            this.me = me;
        }

        /**
         * Does nothing when no timer is running.
         */
        void stopCountDown() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        void startCountDown() {
            // Stopping first keeps repeated onStart calls from leaving two timers running. After
            // this the timer is always null, so a new one is created.
            stopCountDown();

            if (timer == null) {
                timer = new Timer();
            }

            // 5000 ms: the first poll fires five seconds after start, not at once, and then every
            // five seconds.
            long period = 5 * 1000L;
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread, so the request is started from the
                    // UI thread instead.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onCountDownChange();
                        }
                    });
                }
            }, period, period);
        }

        void onCountDownChange() {
            HashMap<String, String> params = new HashMap<>();
            // The ids are swapped relative to loadData, so this asks only for messages the other
            // user sent to me.
            params.put("from", to);
            params.put("to", me);

            spiceManager.execute(new SimpleRequest("/message/new_messages", params, MessageResponse.class), new BaseListener<MessageResponse>() {
                @Override
                protected void onSuccess(MessageResponse messageResponse) {

                    // New messages are appended in the order received, without the reversal that
                    // loadFirstPageData applies.
                    getListAdapter().appendAll(messageResponse.messages);
                    scrollToLast();
                }

                // Both failure callbacks are empty, so a failed poll is silently skipped until the
                // next tick.
                @Override
                public void onFail(String responseError) {

                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {

                }
            });
        }
    }


    /**
     * Carries no data; its arrival alone signals that a conversation may have changed.
     */
    public class ConversationChangedEvent {

    }
}
