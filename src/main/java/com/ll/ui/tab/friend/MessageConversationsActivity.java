/*
 * Lists the logged-in user's conversations, one row per other user with name, last message, time,
 * avatar and unread badge. onCreate builds the adapter and calls loadData, which fetches
 * "/message/conversations" for the stored user id and refills the adapter. Tapping a row opens
 * MessageConversationActivity for that user and waits for a result. Any returning result reloads
 * the list, so unread counts and last messages refresh after a chat.
 */
package com.ll.ui.tab.friend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ll.App;
import com.ll.R;
import com.ll.ui.adapters.BaseArrayAdapter;
import com.ll.ui.frameworks.SimplePullListActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.cloud.CloudManager;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.MessageListResponse;
import com.soldavio.storage.UserStorage;

import java.util.HashMap;
import java.util.Map;

public class MessageConversationsActivity extends SimplePullListActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private BaseArrayAdapter<MessageListResponse.Conversation> adapter;

    /**
     * Starts the screen with no extras; the user id comes from UserStorage when loading.
     */
    public static void actionShow(Context context) {
        Intent intent = new Intent(context, MessageConversationsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void loadData() {
        super.loadData();

        Map<String, String> param = new HashMap<>();
        param.put("user_id", UserStorage.get().getUserId());
        getSpiceManager().execute(new SimpleRequest("/message/conversations", param, MessageListResponse.class), new BaseListener<MessageListResponse>(this) {
            @Override
            public void onFinish(MessageListResponse messageListResponse, SpiceException spiceException) {
                // Runs whether the request succeeded or failed, so the pull-to-refresh state
                // always ends.
                loadDataFinish();
            }

            @Override
            protected void onSuccess(MessageListResponse messageListResponse) {
                // refill replaces all rows with the server's list, and showEmptyView then shows or
                // hides the empty view by whether any rows remain.
                adapter.refill(messageListResponse.conversations);
                if (adapter != null) {
                    showEmptyView(adapter.isEmpty());
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a login this returns before the adapter exists or loadData runs; unlike the chat
        // screen, it does not call finish.
        if (!ensureLogin()) {
            return;
        }

        adapter = new BaseArrayAdapter<MessageListResponse.Conversation>(this) {
            @Override
            protected View newView(LayoutInflater inflater, int position, MessageListResponse.Conversation item, ViewGroup parent) {
                return inflater.inflate(R.layout.message_list_item, parent, false);
            }

            @Override
            protected void bindView(int position, MessageListResponse.Conversation item, View view) {
                ImageView imageViewRead;
                TextView textViewTitle;
                TextView textViewMessage;
                TextView textViewPublishDate;
                ImageView imageViewIcon;


                imageViewRead = (ImageView) view.findViewById(R.id.imageViewRead);
                textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
                textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
                textViewPublishDate = (TextView) view.findViewById(R.id.textViewPublishDate);
                imageViewIcon = (ImageView) view.findViewById(android.R.id.icon);

                textViewTitle.setText(item.user == null ? null : item.user.fullname);
                textViewMessage.setText(item.last_message.content);
                textViewPublishDate.setText(App.formatDateFromNow(item.last));


                // The read marker is hidden on every row.
                imageViewRead.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(
                        CloudManager.makePreviewUrl(item.user != null ? item.user.photo : null, imageViewIcon),
                        imageViewIcon
                        , App.getDisplayImageOptionForUser(0));
                imageViewIcon.setTag(item);

                String unreadString = FriendFragment.MessageUnreadResponse.toStringUnread(item.unread);
                final TextView textViewUnread = findView(view, R.id.textViewUnread);
                textViewUnread.setText(unreadString);
                // The badge is hidden only when the formatted text is empty; any non-empty label
                // stays visible.
                textViewUnread.setVisibility(TextUtils.isEmpty(unreadString) ? View.INVISIBLE : View.VISIBLE);


            }
        };
        getPullToRefreshListView().setAdapter(adapter);
        getPullToRefreshListView().setOnItemClickListener(this);

        loadData();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reading the item through the parent and checking its type means a tap on a row that
        // holds no conversation is ignored.
        Object itemObj = parent.getItemAtPosition(position);
        if(itemObj instanceof MessageListResponse.Conversation){
            MessageListResponse.Conversation item = (MessageListResponse.Conversation) itemObj;
            // A conversation with no user can't be opened, because its id and name are needed for
            // the chat screen.
            if(item.user != null){
                MessageConversationActivity.actionShowConversationForResult(this, REQ, item.user._id, item.user.fullname);

            }
        }
    }
    /**
     * Request code for the chat screen. onActivityResult never compares it.
     */
    private static final int REQ = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads for any request and result code, including a cancelled return.
        loadData();

    }
}
